/*
 * Downloads URLs to files as a started Android service, one DownloadThread per download, while a
 * single StatusUpdateThread writes progress to the download table and refreshes notifications
 * every 2 seconds. Callers use the static startDownload methods, which start the service;
 * onStartCommand then starts threads for the requested id and for every row
 * TableDownload.selectDownloading returns, skipping ids already running. downloadThreadList is the
 * shared state, and its monitor guards registration, removal, final status changes and the
 * periodic pass. The service stops itself when the last thread removes itself, or 5 seconds after
 * a start command that found nothing to run.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Download.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import jp.norletor.pigsty.HabitBrowser.Component.Application.App;
import jp.norletor.pigsty.HabitBrowser.Features.Download.DownloadActivity;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Model.DownloadInfo;
import jp.norletor.pigsty.HabitBrowser.Features.Download.Table.TableDownload;
import jp.norletor.pigsty.HabitBrowser.Features.Proxy.Util.ProxyManager;
import jp.norletor.pigsty.HabitBrowser.R;
import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64.Base64Args;
import jp.norletor.pigsty.HabitBrowser.Util.Encrypt.base64.Base64Util;
import jp.norletor.pigsty.HabitBrowser.Util.IO.IOUtil;
import jp.norletor.pigsty.HabitBrowser.Util.Is;
import jp.norletor.pigsty.HabitBrowser.Util.SQLite.SQLiteProvider;
import jp.norletor.pigsty.HabitBrowser.Util.Thread.ThreadUtil;
import jp.norletor.pigsty.HabitBrowser.Util.UI.ToastManager;
import jp.norletor.pigsty.HabitBrowser.Util.Util;

// ダウンロードサービス
public class DownloadService extends Service {
	/**
	 * Live download threads, each added at the start of its run and removed at its end; the list
	 * is also the lock object for every step that reads or changes download state.
	 */
	private final List<DownloadThread> downloadThreadList = new ArrayList<DownloadThread>();
	/**
	 * Set in onCreate and used by both thread types; the notification id of each download is its
	 * id cast to int.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * One instance per service; the first DownloadThread that registers starts it, after checking
	 * isStart.
	 */
	private StatusUpdateThread statusUpdateThread = new StatusUpdateThread();

	// ダウンロード追加
	public static void startDownload (Context context, long id) {
		// A positive id makes onStartCommand load that row with TableDownload.select and start a
		// thread for it.
		Intent dintent = new Intent(context.getApplicationContext(), DownloadService.class);
		dintent.putExtra("DOWNLOAD_ID", id);
		context.startService(dintent);
	}
	// ダウンロード追加
	public static void startDownload (Context context, final DownloadInfo info) {
		// Id 0 only marks the service as busy, so it does not schedule its idle stop; the info
		// object itself, which may already hold an open connection that DownloadThread reuses, is
		// handed over directly below.
		Intent intent = new Intent(context.getApplicationContext(), DownloadService.class);
		intent.putExtra("DOWNLOAD_ID", 0L);
		context.startService(intent);

		new Thread(new Runnable() {
			@Override
			public void run () {
				// サービス待機
				int count = 0;
				// Polls up to 200 times at 100 ms, about 20 seconds, until onCreate has registered
				// the instance with App; if it is still null afterwards, the info is not started.
				while (App.getDownloadService() == null && count++ < 200) {
					ThreadUtil.sleep(100);
				}

				// Runs the instance method on App's handler; that method only spawns the thread,
				// so the handler is not blocked.
				App.getHandler().post(new Runnable() {
					@Override
					public void run () {
						if (App.getDownloadService() != null) {
							App.getDownloadService().startDownload(info);
						}
					}
				});
			}
		}).start();
	}
	// ダウンロード開始
	private void startDownload (DownloadInfo info) {
		// The thread registers itself in run; if the id is already running it returns without
		// doing anything.
		new DownloadThread(info).start();
	}

	// ダウンロードキャンセル
	public void cancelDownload (long id) {
		// Writes status 2 to the table, then flags the matching thread, which stops after its next
		// read and cancels its notification; if no thread has this id, only the table changes.
		synchronized (downloadThreadList) {
			// ステータス更新
			TableDownload.updateStatus(id, 2);

			for (DownloadThread th: downloadThreadList) {
				if (th.info.getId() == id) {
					th.isCancel = true;
					break;
				}
			}
		}
	}

	// 停止
	public void exit () {
		// Clearing the App reference first makes later static startDownload calls wait for a new
		// instance instead of posting to this one.
		App.setDownloadService(null);

		// The status loop ends after its current 2 second sleep.
		statusUpdateThread.isEnd = true;

		// ダウンロードスレッド停止
		for (DownloadThread th: downloadThreadList) {
			// Threads break out after their next read; with only isExit set they keep status 5 and
			// write that back to the table.
			th.isExit = true;
		}

		// Leads to onDestroy, which repeats the App and status thread cleanup.
		stopSelf();
	}

	// IBinder
	@Override
	public IBinder onBind (Intent intent) {
		// Only started, never bound.
		return null;
	}

	// 作成
	@Override
	public void onCreate () {
		super.onCreate();

		// 通知
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Makes the instance reachable for the static startDownload overload and for cancel and
		// stop callers.
		App.setDownloadService(this);
	}
	// 廃棄
	@Override
	public void onDestroy () {
		super.onDestroy();

		// Repeats exit's cleanup for when the system destroys the service without exit being
		// called.
		App.setDownloadService(null);

		statusUpdateThread.isEnd = true;
	}

	// サービス開始
	@Override
	public int onStartCommand (final Intent intent, int flags, int startId) {
		// ダウンロード
		ThreadUtil.runRowPriority(new Runnable() {
			@Override
			public void run () {
				// Decides below whether the delayed idle stop is scheduled.
				boolean isDownloading = false;

				synchronized (downloadThreadList) {
					// Ids already running, so neither the requested row nor a listed row gets a
					// second thread; DownloadThread checks again under the lock when it registers.
					Set<Long> downloadsList = new HashSet<Long>();

					// 実行中のダウンロード
					for (DownloadThread th: downloadThreadList) {
						downloadsList.add(th.info.getId());
						isDownloading = true;
					}

					// ダウンロード開始の場合
					if (intent != null) {
						// A missing extra also yields 0. After a restart caused by START_STICKY
						// the intent is null, so only the table scan below runs.
						long downloadId = intent.getLongExtra("DOWNLOAD_ID", 0L);
						if (downloadId > 0L) {
							// 該当ダウンロードを取得
							DownloadInfo info = TableDownload.select(downloadId);
							// info is null when no row has that id, in which case nothing is
							// started for it.
							if (info != null && !downloadsList.contains(info.getId())) {
								isDownloading = true;
								downloadsList.add(info.getId());

								// ダウンロードスレッド開始
								new DownloadThread(info).start();
							}
						} else if (downloadId == 0L) {
							// ダミーでダウンロード中扱い
							isDownloading = true;
						}
					}

					// ダウンロード中のリスト
					List<DownloadInfo> infoList = TableDownload.selectDownloading();
					// Starts every listed row not already running, which is how downloads still
					// marked running continue after the service is recreated.
					for (DownloadInfo info: infoList) {
						if (!downloadsList.contains(info.getId())) {
							// ダウンロードスレッド開始
							new DownloadThread(info).start();
							isDownloading = true;
						}
					}
				}

				// With nothing running, waits 5 seconds and exits only if the list is still empty,
				// so a start command arriving meanwhile is not cut off.
				if (!isDownloading) {
					// ダウンロードなし停止
					App.getHandler().postDelayed(new Runnable() {
						@Override
						public void run () {
							try {
								synchronized (downloadThreadList) {
									if (downloadThreadList.isEmpty()) {
										exit();
									}
								}
							} catch (Exception e) {
								// 無視
							}
						}
					}, 5000L);
				}
			}
		});

		// Asks the system to recreate the service after it is killed and call onStartCommand again
		// with a null intent.
		return START_STICKY;
	}


	// 停止
	public void stopDownload (long id) {
		// Writes status 3 first. Unlike cancel, a stop keeps the recorded size, so the next run
		// can resume with a Range request from the file's current length.
		synchronized (downloadThreadList) {
			// ステータス更新
			TableDownload.updateStatus(id, 3);

			for (DownloadThread th: downloadThreadList) {
				if (th.info.getId() == id) {
					th.isStop = true;
					break;
				}
			}
		}
	}

	// ダウンロードスレッド
	class DownloadThread extends Thread {
		// バッファーサイズ
		private static final int DOWNLOAD_BUFFER_SIZE = 4096;

		public DownloadInfo info = null;
		/**
		 * Created in run once the file name is known; the status thread skips a thread while this
		 * is still null.
		 */
		public Notification.Builder builder = null;
		/**
		 * isStop, isCancel and isExit are set from other threads; the finally block picks the
		 * final status in the order error, cancel, stop, then done unless exiting.
		 */
		public boolean isStop = false;
		public boolean isCancel = false;
		public boolean isError = false;
		public boolean isExit = false;

		// コンストラクタ
		public DownloadThread (DownloadInfo info) {
			this.info = info;
		}

		// 実行
		@Override
		public void run () {
			// Closed in the finally block and again after it, so every exit path releases both
			// streams.
			BufferedInputStream input = null;
			BufferedOutputStream output = null;

			// ダウンロード先ディレクトリの作成
			File saveDir = new File(info.getSaveDirectory());
			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			// 保存ファイル
			File savedFile = null;

			// スレッドへの登録
			try {
				// スレッド優先度をバックグラウンドにする
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// スレッドに登録(2重起動を防ぐ)
				boolean isDuplicate = false;
				// Check and add happen under one lock, so two threads for the same id cannot both
				// register.
				synchronized (downloadThreadList) {
					for (DownloadThread th: downloadThreadList) {
						if (th.info.getId() == info.getId()) {
							isDuplicate = true;
							break;
						}
					}

					if (!isDuplicate) {
						downloadThreadList.add(this);

						if (!statusUpdateThread.isStart) {
							statusUpdateThread.start();
						}
					}

					if (isDuplicate) {
						// A duplicate leaves before touching the notification, file or table.
						return;
					}
				}
			} catch (Exception e) {
				// 無視
			}

			// 通知表示用のインテント
			final Intent intent = new Intent(getApplicationContext(), DownloadActivity.class);
			// Tapping the notification opens DownloadActivity for this id; the stop, error and
			// fallback notifications reuse this intent.
			intent.putExtra(TableDownload.Column.ID.column, info.getId());

			try {
				// 開始日時をセット
				info.setStartDate(System.currentTimeMillis());

				// ファイル名が空ならセット
				if (Is.isBlank(info.getSaveFileName())) {
					// Must run before the notification title and the File below use the name.
					info.setSaveFileName(IOUtil.getFileName(saveDir, info.getUrl(), info.getContentDispotion(), info.getMimeType()));
				}

				// ステータスバーの設定
				builder = new Notification.Builder(DownloadService.this.getApplicationContext())
						.setAutoCancel(false)
						.setContentTitle(info.getSaveFileName())
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true)
						.setWhen(info.getStartDate())
						.setProgress(0, 0, true)
						// ステータスバー押下
						.setContentIntent(PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) info.getId(), intent, 0));
				// 通知
				Notification notify;
				// build() exists from API 16; older releases use getNotification().
				if (Build.VERSION.SDK_INT >= 16) {
					notify = builder.build();
				} else {
					notify = builder.getNotification();
				}
				// Later notify and cancel calls with the same id replace this entry.
				mNotificationManager.notify((int) info.getId(), notify);

				// ステータス更新
				info.setStatus(5);
				// Status 5 marks a running download; the status thread updates only rows and
				// notifications with this status.
				info.setProgress(0);
				TableDownload.update(info);

				long progress = 0;
				long fileSize = 0;
				// True only after a 206 reply; it selects append mode for the output file.
				boolean isResume = false;

				// 保存先
				File saveFile = new File(saveDir, info.getSaveFileName());

				// 保存ファイル
				savedFile = saveFile;

				// data形式
				if (info.getUrl().startsWith("data:")) {
					// For "data:" URLs the part after the first comma is the payload, e.g.
					// "data:text/plain,a%20b" writes "a b" as UTF-8.
					output = new BufferedOutputStream(new FileOutputStream(saveFile, false));
					// Limit 2 keeps any further commas inside the payload.
					String[] data = info.getUrl().split(Pattern.quote(","), 2);
					if (data.length >= 2) {
						// A header ending in ";base64", in any case, is decoded by Base64Util
						// straight into saveFile; other payloads are percent-decoded text.
						if (data[0].toLowerCase().endsWith(";base64")) {
							Base64Args args = new Base64Args();
							args.setInputString(data[1]);
							args.setOutputFile(saveFile);
							args.setUrlsafe(false);
							args.setMime(false);
							args.setFill(true);
							Base64Util.decode(args);
						} else {
							output.write(Uri.decode(data[1]).getBytes("UTF-8"));
							output.flush();
						}
						// Size and progress both become the file length, so the completion
						// notification shows it.
						info.setDownloadSize(saveFile.length());
						info.setProgress(saveFile.length());
					} else {
						// Without a separator there is no payload, so the row ends as status 4.
						isError = true;
					}
				}

				// HTTPコネクションが設定済みなら再利用
				else {
					// When info already carries a connection, request setup, the Range header and
					// the status code check are skipped and the body is read directly, truncating
					// the file since isResume stays false.
					HttpURLConnection connection;

					if (info.getConnection() == null) {
						URL url = new URL(info.getUrl());
						connection = (HttpURLConnection) ProxyManager.openConnection(url);

						// コネクション設定
						connection.setConnectTimeout(10000);
						// A connect or read timeout throws into the catch below and ends as status
						// 4.
						connection.setReadTimeout(30000);
						connection.setInstanceFollowRedirects(true);
						connection.setRequestProperty("Cookie", info.getCookie());
						// A blank user agent falls back to the fixed string.
						connection.setRequestProperty("User-Agent", (Is.isBlank(info.getUserAgent()) ? "Mozilla/5.0 (Linux; U; Android 4.0.1; ja-jp; Galaxy Nexus Build/ITL41D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" : info.getUserAgent()));
						connection.setRequestProperty("Referer", info.getReferer());
						connection.setRequestProperty("Connection", "close");
						// Twitter対応
						if (url.getHost().contains("twitter")) {
							connection.setRequestProperty("Host", url.getHost());
						}

						// レジューム対応
						if (saveFile.exists()) {
							// Resumes only when the file exists and a positive size was recorded,
							// e.g. stopped at 1000 of 4000 bytes sends "bytes=1000-4000" and
							// counts progress from 1000; a size stored as -1 restarts from zero.
							if (info.getDownloadSize() > 0) {
								progress = saveFile.length();
								fileSize = info.getDownloadSize();
								connection.setRequestProperty("Range", "bytes=" + progress + "-" + fileSize);
							}
						}

						// POSTメソッド
						if (info.getPostData() != null) {
							// The body from getPostData is written as raw bytes.
							connection.setRequestMethod("POST");
							connection.setDoOutput(true);

							// フォームデータの場合
							if (info.isFormEncode()) {
								// The multipart boundary is the download id, so the posted body
								// must delimit its parts with that value.
								connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + info.getId());
							}
						} else {
							connection.setRequestMethod("GET");
						}

						// 接続
						if (info.getPostData() != null) {
							// Opening the output stream sends the request; on a write failure the
							// stream is closed, the connection dropped and the exception rethrown,
							// which ends as status 4.
							OutputStream os = connection.getOutputStream();
							try {
								os.write(info.getPostData());
								os.flush();
								os.close();
							} catch (IOException e) {
								IOUtil.close(os);
								connection.disconnect();
								throw e;
							}
						} else {
							connection.connect();
						}

						// 接続コネクションをセット
						info.setConnection(connection);

						// 200 means the server sent the whole body, so progress restarts at 0 and
						// the file is truncated; 206 appends after the existing bytes; any other
						// code throws and ends as status 4.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							isResume = false;
							progress = 0;
						} else if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
							isResume = true;
						} else {
							throw new IOException("コネクションエラー");
						}
					} else {
						connection = info.getConnection();
					}

					// 続きからの場合は追加
					output = new BufferedOutputStream(new FileOutputStream(saveFile, isResume));
					input = new BufferedInputStream(connection.getInputStream());

					// レジュームでない場合はサイズを取得
					if (!isResume) {
						// The header is parsed as long so sizes above 2 GB survive;
						// getContentLength, an int, is the fallback, and anything not positive
						// becomes -1 for unknown.
						try {
							fileSize = Util.parseLong(connection.getHeaderField("Content-Length"));
						} catch (Exception e) {
							// 無視
						}

						// 0以下は不明(-1)とする
						if (fileSize <= 0) {
							fileSize = connection.getContentLength();
						}
						if (fileSize <= 0) {
							fileSize = -1;
						}
					}
					// On resume this keeps the recorded total, so progress and size stay on the
					// same scale.
					info.setDownloadSize(fileSize);

					// バイナリ読み込み
					byte[] buff = new byte[DOWNLOAD_BUFFER_SIZE];
					int len;
					// The flags are checked after each read and before the write, so the chunk
					// read when a flag was set is dropped; progress lives only in info until the
					// status thread or the final update writes it.
					while (-1 < (len = input.read(buff, 0, DOWNLOAD_BUFFER_SIZE))) {
						// スレッド中断
						if (isExit || isCancel || isStop) {
							break;
						}

						// データがある場合のみ更新
						if (len != 0) {
							// Reads that return 0 bytes neither write nor change progress.
							output.write(buff, 0, len);

							// 処理バイト数の増加
							progress += len;

							info.setProgress(progress);
						}
					}

					// ストリームフラッシュ
					output.flush();

					// エラーがなく、ダウンロードサイズが0以下の場合は事後でセット
					if (!isCancel && !isStop && !isError) {
						// When the size was unknown (-1), a finished download takes the received
						// byte count as its size.
						if (info.getDownloadSize() <= 0) {
							info.setDownloadSize(info.getProgress());
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a bad URL, an unexpected response code or a read
				// failure, ends as status 4.
				isError = true;
			} finally {
				// ファイルクローズ
				IOUtil.close(output, input);

				// ステータス変換
				// Set under the list lock: the status thread then either finished its pass before or
				// sees the final status and leaves this notification alone.
				synchronized (downloadThreadList) {
					// With only isExit set no status is assigned, so it stays 5 and no case of the
					// switch below matches.
					if (isError) {
						info.setStatus(4);
					} else if (isCancel) {
						info.setStatus(2);
					} else if (isStop) {
						info.setStatus(3);
					} else if (!isExit) {
						info.setStatus(1);
					}
				}

				// ステータスバーの設定
				try {
					// Bracketed name prefixes the stop and failure toasts; it stays empty for a
					// blank file name.
					final String name;
					if (Is.isBlank(info.getSaveFileName())) {
						name = "";
					} else {
						name = "[" + info.getSaveFileName() + "]";
					}

					Notification notify;
					// Status 5 matches no case, so an exiting download leaves its ongoing
					// notification as it is.
					switch (info.getStatus()) {
						case 1: {
							// 通知タップ時のインテント
							Intent tapIntent = intent;

							// Any failure while building the file-opening intent, such as
							// FileProvider throwing, falls back to the notification that opens
							// DownloadActivity.
							try {
								// 設定によりタップでファイルを開く（Uri）
								if (App.getPreferenceBoolean("conf_general_download_tap_notification", false)) {
									// MIME type comes from the extension; when that is blank, .apk
									// files get the package MIME type and others the type recorded
									// at download time.
									String extension = IOUtil.getFileExtensionFromUrl(info.getSaveFileName());
									String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
									// 取れない場合
									if (Is.isBlank(mimeType)) {
										// APKの場合
										if (info.getSaveFileName().toLowerCase().endsWith(".apk")) {
											mimeType = "application/vnd.android.package-archive";
										} else {
											// ダウンロード時に取得したMIMEタイプを使う
											mimeType = info.getMimeType();
										}
									}

									tapIntent = new Intent(Intent.ACTION_VIEW);

									// ファイルプロバイダから拾えるようにする
									// APIレベル24 以上の場合
									if (Build.VERSION.SDK_INT < 24) {
										// Below API 24 a file URI is used; from 24 a content URI
										// from FileProvider with this authority, and the read
										// grant flag lets the receiving app open it.
										tapIntent.setDataAndType(Uri.fromFile(savedFile), mimeType);
									} else {
										tapIntent.setDataAndType(FileProvider.getUriForFile(DownloadService.this.getApplicationContext(), "jp.norletor.pigsty.HabitBrowser.file", savedFile), mimeType);
									}
									tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								// 表示テキストは完了[ファイルサイズ]
								builder.setContentTitle(info.getSaveFileName())
										.setAutoCancel(true)
										.setContentText(App.getStrings(R.string.toast_download_completed) + " (" + Formatter.formatFileSize(DownloadService.this.getApplicationContext(), info.getDownloadSize()) + ")")
										.setSmallIcon(android.R.drawable.stat_sys_download_done)
										.setWhen(System.currentTimeMillis())
										.setOngoing(false)
										.setProgress(0, 0, false)
										.setContentIntent(PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) info.getId(), tapIntent, 0));

								// 表示
								if (Build.VERSION.SDK_INT >= 16) {
									notify = builder.build();
								} else {
									notify = builder.getNotification();
								}
								// Replaces the ongoing progress notification with one the user can
								// dismiss.
								mNotificationManager.notify((int) info.getId(), notify);
							} catch (Exception e) {
								// 失敗時はダウンロード画面を開く
								builder.setContentTitle(info.getSaveFileName())
										.setAutoCancel(true)
										.setContentText(App.getStrings(R.string.toast_download_completed) + " (" + Formatter.formatFileSize(DownloadService.this.getApplicationContext(), info.getDownloadSize()) + ")")
										.setSmallIcon(android.R.drawable.stat_sys_download_done)
										.setWhen(System.currentTimeMillis())
										.setOngoing(false)
										.setProgress(0, 0, false)
										.setContentIntent(PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) info.getId(), intent, 0));

								// 表示
								if (Build.VERSION.SDK_INT >= 16) {
									notify = builder.build();
								} else {
									notify = builder.getNotification();
								}
								mNotificationManager.notify((int) info.getId(), notify);
							}


							// トースト
							final File sFile = savedFile;
							// The toast, media scan and optional opening run on App's handler,
							// since toasts and starting activities need that thread.
							App.getHandler().post(new Runnable() {
								@Override
								public void run () {
									// ダウンロード完了
									ToastManager.show(DownloadService.this.getApplicationContext(), App.getStrings(R.string.toast_download_completed));

									try {
										// メディアスキャナーにかける
										MediaScannerConnection.scanFile(DownloadService.this.getApplicationContext(), new String[]{sFile.getAbsolutePath()}, new String[]{info.getMimeType()}, null);
									} catch (Exception e) {
										// 無視
									}

									// 完了後の操作が開くの場合
									if (info.getCompleteOperation() == 1) {
										// Complete operation 1 opens the file; here the .apk type
										// overrides the extension's type, while the tap path above
										// uses it only when the extension gives none.
										String extension = IOUtil.getFileExtensionFromUrl(info.getSaveFileName());
										String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
										// APKの場合
										if (info.getSaveFileName().toLowerCase().endsWith(".apk")) {
											mimeType = "application/vnd.android.package-archive";
										}
										// 取れない場合ダウンロード時に取得したMIMEタイプを使う
										if (Is.isBlank(mimeType)) {
											mimeType = info.getMimeType();
										}
										try {
											Intent intent2 = new Intent(Intent.ACTION_VIEW);

											// ファイルプロバイダから拾えるようにする
											// APIレベル24 以上の場合
											if (Build.VERSION.SDK_INT < 24) {
												intent2.setDataAndType(Uri.fromFile(sFile), mimeType);
											} else {
												intent2.setDataAndType(FileProvider.getUriForFile(App.getContext(), "jp.norletor.pigsty.HabitBrowser.file", sFile), mimeType);
											}

											intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
											App.getContext().startActivity(intent2);
										} catch (Exception e) {
											// 無視
										}
									}
								}
							});
							break;
						}
						// Removes the notification only; this code leaves the saved file in place.
						case 2: {
							// 表示キャンセル
							mNotificationManager.cancel((int) info.getId());

							// トーストしない
							break;
						}
						// Stop shows a warning notification that opens DownloadActivity, plus a
						// toast with the file name.
						case 3: {
							// ステータスバー
							builder.setContentTitle(info.getSaveFileName())
									.setAutoCancel(true)
									.setContentText(App.getStrings(R.string.toast_download_stop))
									.setSmallIcon(android.R.drawable.stat_sys_warning)
									.setWhen(System.currentTimeMillis())
									.setOngoing(false)
									.setProgress(0, 0, false)
									.setContentIntent(PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) info.getId(), intent, 0));

							// 表示
							if (Build.VERSION.SDK_INT >= 16) {
								notify = builder.build();
							} else {
								notify = builder.getNotification();
							}
							mNotificationManager.notify((int) info.getId(), notify);

							// トースト
							App.getHandler().post(new Runnable() {
								@Override
								public void run () {
									ToastManager.show(DownloadService.this.getApplicationContext(), name + App.getStrings(R.string.toast_download_stop));
								}
							});
							break;
						}
						// Failure is shown the same way as a stop, with the failed text.
						case 4: {
							// ステータスバー
							builder.setContentTitle(info.getSaveFileName())
									.setAutoCancel(true)
									.setContentText(App.getStrings(R.string.toast_download_failed))
									.setSmallIcon(android.R.drawable.stat_sys_warning)
									.setWhen(System.currentTimeMillis())
									.setOngoing(false)
									.setProgress(0, 0, false)
									.setContentIntent(PendingIntent.getActivity(DownloadService.this.getApplicationContext(), (int) info.getId(), intent, 0));

							// 表示
							if (Build.VERSION.SDK_INT >= 16) {
								notify = builder.build();
							} else {
								notify = builder.getNotification();
							}
							mNotificationManager.notify((int) info.getId(), notify);

							// トースト
							App.getHandler().post(new Runnable() {
								@Override
								public void run () {
									ToastManager.show(DownloadService.this.getApplicationContext(), name + App.getStrings(R.string.toast_download_failed));
								}
							});
							break;
						}
					}
				} catch (Exception e) {
					// Notification errors are only logged, so removal and the final table update
					// below still run.
					Util.LogError(e);
				}
			}

			// ファイルクローズ
			IOUtil.close(output, input);

			// 除外
			synchronized (downloadThreadList) {
				// Removal, the final table write of status, size and progress, and the exit check
				// share one lock, so the status thread never sees a removed thread and the last
				// thread to finish stops the service.
				downloadThreadList.remove(this);

				// ステータス更新
				TableDownload.update(info);

				// 全て完了すれば片付け
				if (downloadThreadList.isEmpty()) {
					exit();
				}
			}
		}
	}

	// ステータス更新スレッド
	class StatusUpdateThread extends Thread {
		/**
		 * isStart is set once run begins; isEnd, set by exit or onDestroy, ends the loop after at
		 * most one more pass.
		 */
		public boolean isStart = false;
		public boolean isEnd = false;

		// 実行
		@Override
		public void run () {
			isStart = true;

			// Each pass holds the list lock while one transaction updates every row with status 5,
			// so cancel, stop, registration and removal wait until the pass ends.
			while (!isEnd) {
				try {
					synchronized (downloadThreadList) {
						if (!downloadThreadList.isEmpty()) {
							// トランザクションで処理
							SQLiteProvider.beginTransaction(App.getInstance().getContentResolver(), TableDownload.getUri(), new SQLiteProvider.OnTransactionListener() {
								@Override
								public void onExecuteDatabase (SQLiteProvider.TransactionDatabase db) {
									for (DownloadThread th: downloadThreadList) {
										// ステータス更新
										if (th.info.getStatus() == 5) {
											db.update(TableDownload.createContentValues(th.info), TableDownload.Column.ID.column + " = ?", new String[]{String.valueOf(th.info.getId())});

											// Notification update failures are ignored; the table
											// row has already been written.
											if (th.builder != null) {
												try {
													// Sizes are scaled down to fit int. The bar is
													// indeterminate while the size is 0 or below. For
													// example, 1000 of 4000 bytes shows a quarter full.
													long scale = th.info.getDownloadSize() / Integer.MAX_VALUE + 1;
													th.builder.setProgress((int) (th.info.getDownloadSize() / scale), (int) (th.info.getProgress() / scale), th.info.getDownloadSize() <= 0);
													th.builder.setContentText(th.info.createProgressString(DownloadService.this.getApplicationContext()));

													// 通知表示
													mNotificationManager.notify((int) th.info.getId(), th.builder.getNotification());
												} catch (Exception e) {
													// 無視
												}
											}
										}
									}
								}

								@Override
								public void onError (Exception e) {
									// 無視
								}
							});
						}
					}
				} catch (Exception e) {
					// 無視
				}

				// ダウンロード状態更新(2000ミリ秒スリープ)
				ThreadUtil.sleep(2000L);
			}
		}
	}
}
