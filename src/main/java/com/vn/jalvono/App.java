package com.vn.jalvono;

import com.vn.jalvono.util.AgileMethodUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Command-line entry point. args[0] picks the job (1 status, 2 notes, 3 attachment, 4 defect), and
 * args[1..4] are user name, password, user story id and one job-specific value. Exits with 0 on
 * success and 1 on any failure.
 */
public class App {
	public static void main(String[] args) {

		String userName = "";
		String userPassword = "";
		String userStoryId = "";
		String updateStatus = "";
		String updateNoteContent = "";
		String commentDefect = "";
		String filePath = "";
		int jobId = 0;

		try {

			// JOBIDの数だけ引数がない場合のチェック。
			if (args.length < 5) {
				// Every job takes exactly five arguments; anything past args[4] is ignored.
				throw new Exception("パラメータが不足しました。");
			}

			// JOBID
			jobId = Integer.parseInt(args[0]);

			// JOBIDを確認する。
			switch (jobId) {

			// Case JOBID = 1
			case 1:
				userName = args[1];
				userPassword = args[2];
				userStoryId = args[3];
				updateStatus = args[4];

				// Update Status Of User Story
				AgileMethodUtils.updateStatus(userName, userPassword,
						userStoryId, updateStatus);
				break;
			// Case JOBID = 2
			case 2:
				userName = args[1];
				userPassword = args[2];
				userStoryId = args[3];
				updateNoteContent = args[4];

				// Discribe Notes Of User Story
				AgileMethodUtils.discribeNotes(userName, userPassword,
						userStoryId, updateNoteContent);
				break;

			// Case JOBID = 3
			case 3:
				userName = args[1];
				userPassword = args[2];
				userStoryId = args[3];
				filePath = args[4];

				// attachmentsize.xml is looked up in the directory above the class path entry, so
				// the class path must be a single entry such as one jar.
				File classPath = new File(System.getProperty("java.class.path")); // Path
																					// of
																					// Class
				File fileUpload = new File(filePath);
				File dir = classPath.getAbsoluteFile().getParentFile();

				// 対象ファイルのアップ パス
				File fileAttactmentSize = new File(dir.toString()
						+ "/attachmentsize.xml");

				// XMLファイルの読み込み。（アッタチするファイルの上限）
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				// 外部エンティティを無効にする。
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				// With external entities off, the size file cannot pull in other files or URLs
				// while it is parsed.
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				documentBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				Document document = documentBuilder.parse(fileAttactmentSize);

				// Upload File Size Limit
				double fileSize = Double.parseDouble(document
						.getElementsByTagName("sizemb").item(0)
						.getTextContent());
				// Upload File Size
				double fileLength = (fileUpload.length() / 1048576.0);

				// ファイルサイズはかくにんする。
				if (fileSize < fileLength) {
					// The limit is the first sizemb element, in MiB. The file length is divided by
					// 1048576 as a double, so partial MiB count: 1,572,864 bytes is 1.5. A missing
					// upload file has length 0 and passes this check.
					throw new Exception("ファイルサイズは50MBより大きくなっています。");
				}

				// Create Attachment On UserStory
				AgileMethodUtils.createAttachment(userName, userPassword,
						userStoryId, filePath);
				break;

			// Case JOBID = 4
			case 4:
				userName = args[1];
				userPassword = args[2];
				userStoryId = args[3];
				commentDefect = args[4];

				// Create Defect To Userstory
				AgileMethodUtils.createDefect(userName, userPassword,
						userStoryId, commentDefect);
				break;

			default:
				throw new Exception("JOBIDが指定していません。");
			}

			// JOB 実正常終了
			System.exit(0);

		} catch (Exception ex) {
			// Every failure ends here with exit code 1, including a non-numeric args[0] and a
			// missing or unreadable size file.
			System.out.println("対象JOBを実行している中にエラーが発生してしまいました。");
			System.out.println("エラーの詳細情報：" + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
