/*
 * Writes tagged log lines to Android logcat and, when file output is on, appends them to a text
 * file under the app's files directory, and can upload that file by HTTP POST. Every static
 * logging call goes through log() to the singleton made by createInstance, so nothing is logged
 * before that call. Output also needs enableDebugLog(true), and the file only receives lines after
 * enableFileOut(true) sets sOutFile. sendLog detaches sOutFile while a worker thread uploads the
 * file, and sFileOutGen tells that thread whether it may put it back.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Printer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;

/**
 * ログ用クラス
 */
public class Log implements Printer {

	public static final String TAG = "Log";
    /**
     * Prepended to every tag, both for logcat and for the file line.
     */
    public static final String TAG_PREFIX = "ULP_";
    /**
     * Levels are compared numerically against LEVEL and also index CHR, so each value must stay
     * within 0 to 7.
     */
    public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int WARN = 4;
	public static final int INFO = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;
	
	private static final boolean DDEBUG = false;

	public static String sAppName = "UlizaPlayer";
	public static final int FILE_OUTPUT = Integer.parseInt("1");
	public static final String DIR_NAME = sAppName;
	/**
	 * Device model plus app name, fixed when the class loads.
	 */
	public static final String FILE_NAME = Build.MODEL + "_" + sAppName + ".log";
	/**
	 * File timestamps are computed in this zone whatever the device's zone is.
	 */
	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Asia/Tokyo");
	
	public static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * Indexed by level value: 2 gives 'V', 6 gives 'E', 7 gives 'A'. Indices 0 and 1 are not level
	 * values.
	 */
	private static final char[] CHR = {'0', '0', 'V', 'D', 'W', 'I', 'E', 'A'};
	
	/**
	 * Current output file, where null means file writes are skipped. It is volatile because
	 * write() reads it without a lock while enableFileOut and the sendLog worker change it.
	 */
	private static volatile File sOutFile;

	/**
	 * Bumped by every enableFileOut call so a running upload can tell that file output was
	 * switched while it ran.
	 */
	private static int sFileOutGen = 0;

	private static boolean sIsDebug = false;
	
	/**
	 * Starts at ERROR through enableDebugLog(false). The enter() call inside that method does
	 * nothing here because sInstance is still null.
	 */
	public static int LEVEL = enableDebugLog(false);
	
	private static Log sInstance = null;

	public final String DIR;
	public final String FILE;
	
	private String mTag = sAppName;
	private int mLevel = VERBOSE;
	
	/**
	 * _log also requires sIsDebug, so false silences everything. With true the threshold becomes
	 * VERBOSE and every level passes.
	 */
	public static int enableDebugLog(boolean isEnable) {
		enter(TAG, "enableDebugLog", "isEnable=" + isEnable);
		sIsDebug = isEnable;
		// Release: ERROR以上, Debug: 全て
		LEVEL = sIsDebug ? VERBOSE : ERROR;
		return LEVEL;
	}
	
	private Log() {
		throw new IllegalStateException();
	}
	
	private Log(Context context) {
		if (context == null) {
			throw new IllegalStateException();
		}
		// Resolves to the app's files directory plus "/UlizaPlayer/".
		DIR = context.getFilesDir().getPath() + "/" + DIR_NAME + "/";
		FILE = DIR + FILE_NAME;
	}
	
	/**
	 * Only the first context is used. Later calls return the same instance and ignore their
	 * argument.
	 */
	public synchronized static Log createInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Log(context);
		}
		return sInstance;
	}
	
	@Override
	public void println(String x) {
		switch (mLevel) {
		case VERBOSE:
			Log.v(mTag, x);
			break;
		case DEBUG:
			Log.d(mTag, x);
			break;
		case INFO:
			Log.i(mTag, x);
			break;
		case WARN:
			Log.w(mTag, x);
			break;
		case ERROR:
			Log.e(mTag, x);
			break;
		default:
			Log.v(mTag, x);
			break;
		}
	}
	
	/**
	 * Wraps the current default handler so that a crash is first written to the file and then
	 * handed on.
	 */
	public static void registUncaughtException() {
		enter(TAG, "registUncaughtException", "");
		final Thread.UncaughtExceptionHandler savedUncaughtExceptionHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// If sOutFile was null, this recreates it and deletes the existing log file before
				// the crash is written.
				Log.enableFileOut(true);
				Log.e(TAG, "", ex);
				Log.enableFileOut(false);
				// Chains to the handler that was installed before this one, keeping its crash
				// behaviour.
				savedUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});
	}
	
	public static void enter(String tag, String method) {
		log(DEBUG, tag, method, "ENTER:");
	}
	
	public static void enter(String tag, String method, String msg) {
		log(DEBUG, tag, method, "ENTER: " + msg);
	}
	
	public static void exit(String tag, String method, String msg) {
		log(DEBUG, tag, method, "EXIT: " + msg);
	}
	
	public static void v(String tag, String msg) {
		log(VERBOSE, tag, null, msg);
	}

	/**
	 * The stack trace text is appended directly after msg, with no separator.
	 */
	public static void v(String tag, String msg, Throwable tr) {
		v(tag, msg + stackTraceMessage(tr));
	}

	public static void d(String tag, String msg) {
		log(DEBUG, tag, null, msg);
	}
	
	public static void d(String tag, String msg, Throwable tr) {
		d(tag, msg + stackTraceMessage(tr));
	}

	public static void w(String tag, String msg) {
		log(WARN, tag, null, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		w(tag, msg + stackTraceMessage(tr));
	}

	public static void i(String tag, String msg) {
		log(INFO, tag, null, msg);
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		i(tag, msg + stackTraceMessage(tr));
	}

	public static void e(String tag, String msg) {
		log(ERROR, tag, null, msg);
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		e(tag, msg + stackTraceMessage(tr));
	}
	
	/**
	 * Renders the full printStackTrace output, including causes, into a string.
	 */
	public static String stackTraceMessage(Throwable tr) {
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		tr.printStackTrace(pWriter);
		pWriter.flush();
		return sWriter.toString();
	}
	
	/**
	 * A no-op until createInstance has run.
	 */
	public static void log(int level, String tag, String method, String msg) {
		if (sInstance != null) {
			sInstance._log(level, tag, method, msg);
		}
	}

	private void _log(int level, String tag, String method, String msg) {
		// Both the master debug flag and the threshold must pass. A null method leaves out the
		// "[method] " prefix.
		if (sIsDebug && level >= LEVEL) {
			tag = TAG_PREFIX + tag;
			String head = (method == null) ? "" : "[" + method + "] ";
			String body = head + msg;
			switch (level) {
			case VERBOSE:
				android.util.Log.v(tag, body);
				break;
			case DEBUG:
				android.util.Log.d(tag, body);
				break;
			case WARN:
				android.util.Log.w(tag, body);
				break;
			case INFO:
				android.util.Log.i(tag, body);
				break;
			case ERROR:
				android.util.Log.e(tag, body);
				break;
			default:
				android.util.Log.v(tag, body);
				break;
			}

			String date = toString(Calendar.getInstance(TIME_ZONE));
			// Tab-separated line: level letter, timestamp, app name, thread id, thread name,
			// prefixed tag, body.
			StringBuilder sb = new StringBuilder()
				.append(CHR[level])
				.append("\t")
				.append(date)
				.append("\t")
				.append(sAppName)
				.append("\t")
				.append(Thread.currentThread().getId())
				.append("\t")
				.append(Thread.currentThread().getName())
				.append("\t")
				.append(tag)
				.append("\t")
				.append(body)
				.append(NEWLINE);
			String msgWrite = sb.toString();
			// Appended only while sOutFile is set.
			write(FILE, msgWrite);
		}
	}

	
	/**
	 * デバグファイル出力を行うかを設定する。
	 */
	public synchronized static void enableFileOut(boolean isEnable) {
		enter(TAG, "enableFileOut", "isEnable=" + isEnable);
		if (sInstance == null) return ;
		// Invalidates any pending restore in a running sendLog worker.
		sFileOutGen++;
		if (!isEnable) {
			sOutFile = null;
		} else {
			// The file is only set up in debug mode and when the directory exists or could be
			// made.
			if ((sIsDebug) && (sInstance.makeDir())) {
				sInstance.makeLogFile();
			}
		}
	}

	/**
	 * On the first enable the old file is deleted so the log starts fresh. While sOutFile is
	 * already set, repeated enables keep the current content.
	 */
	private synchronized void makeLogFile() {
		if (sOutFile == null) {
			sOutFile = new File(FILE);
			sOutFile.delete();
		}
	}

	
	/**
	 * ログファイルに文字列を追記する。
	 * 
	 * @param path ファイルパス
	 * @param msg メッセージ
	 */
	public static void write(String path, String msg) {
		if (!sIsDebug) {
			return ;
		}
		// Read once into a local because another thread may null the volatile field mid-call.
		File outFile = sOutFile;
		if (outFile == null) {
			return ;
		}
		FileOutputStream out = null;
		BufferedWriter buf = null;
		try { 
			// Opened in append mode and closed on every call, so each line reaches disk before
			// write returns.
			out = new FileOutputStream(outFile, true);
			
			// バッファサイズ：8K
			final int bufSize = 8 * 1024;
			buf = new BufferedWriter(new OutputStreamWriter(out), bufSize);
			buf.append(msg);
		} catch (IOException e) {
			android.util.Log.e(TAG_PREFIX + TAG, "Failed to write log", e);
		} finally {
			if (buf != null) {
				try {
					// Closing the writer flushes its buffer into out.
					buf.close();
				} catch (Exception ignore) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {}
			}
		}
	}

	/**
	 * ファイルのディレクトリが無い場合は、作成する。
	 * 
	 * @return
	 *		true : 出力先ディレクトリが存在
	 */
	private boolean makeDir() {
		// Returns true only when DIR exists as a directory, either already or after mkdirs. A
		// plain file at that path gives false.
		boolean result = false;
		if (!TextUtils.isEmpty(DIR)) {
			File dir = new File(DIR);
			boolean exist = dir.exists();
			if (exist) {
				if (dir.isDirectory()) {
					result = true;
				} else {
					android.util.Log.d(TAG_PREFIX + TAG, "file already exists");
				}
			} else {
				exist = dir.mkdirs();
				if (!exist) {
					android.util.Log.d(TAG_PREFIX + TAG, "mkdirs() failed");
				} else {
					result = true;
				}
			}
			
		}
		return result;
	}

	/**
	 * Formats as "yyyy/MM/dd HH:mm:ss.SSS", which is 23 characters. Calendar.MONTH counts from 0,
	 * hence the +1.
	 */
	public static String toString(Calendar cal) {
		StringBuilder buf = new StringBuilder(23);
		buf.append(cal.get(Calendar.YEAR)).append('/');

		int i = cal.get(Calendar.MONTH) + 1;
		if (i < 10) {
			buf.append('0');
		}
		buf.append(i).append('/');

		i = cal.get(Calendar.DAY_OF_MONTH);
		if (i < 10) {
			buf.append('0');
		}
		buf.append(i).append(' ');

		i = cal.get(Calendar.HOUR_OF_DAY);
		if (i < 10) {
			buf.append('0');
		}
		buf.append(i).append(':');

		i = cal.get(Calendar.MINUTE);
		if (i < 10) {
			buf.append('0');
		}
		buf.append(i).append(':');

		i = cal.get(Calendar.SECOND);
		if (i < 10) {
			buf.append('0');
		}
		buf.append(i).append('.');

		// Milliseconds are padded to three digits: 7 becomes "007" and 45 becomes "045".
		i = (int)(cal.getTimeInMillis() % 1000);
		if (i < 10) {
			buf.append("00");
		} else if (i < 100) {
			buf.append('0');
		}
		buf.append(i);

		return buf.toString();
	}
	
	
	public synchronized static void sendLog(final Context context, final String url, final Handler cb) {
		enter(TAG, "sendLog", "");
		// Skipped unless an instance exists and debug is on.
		if ((sInstance == null) || (!sIsDebug)) return ;
		// Detaching sOutFile pauses file writes while the upload reads the file. The worker thread
		// restores it before posting the result, unless file output was switched meanwhile.
		final File fileBackup = sOutFile;
		final int gen = sFileOutGen;
		// Pauses file writes while the upload reads the file.
		sOutFile = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String resData = sInstance.sendLog(context, url);
				synchronized (Log.class) {
					// Restores only if enableFileOut was not called meanwhile. Otherwise its newer
					// choice stands.
					if (sFileOutGen == gen) {
						sOutFile = fileBackup;
					}
				}
				// The message carries the response text, or an exception's simple class name on
				// failure.
				cb.sendMessage(Message.obtain(cb, 1234, resData));
			}
		}).start();
	}
	
	private String sendLog(Context context, String url) {
		File file = new File(FILE);
		byte[] data = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			// Reads the whole file into memory.
			data = new byte[(int)file.length()];
			android.util.Log.d(TAG_PREFIX + TAG, "log file size=" + file.length());
			fin.read(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return e.getClass().getSimpleName();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getClass().getSimpleName();
		} finally {
			if(fin != null){
				try {
					fin.close();
				} catch (Exception ig) {}
			}
		}
		HttpTraffic ht = new HttpTraffic();
		ht.url = url;
		ht.method = "POST";
		ht.requestData = data;
		ht.requestContentType = "text/plain; charset=UTF-8";
		// Blocks the calling worker thread until the POST completes.
		ht.sendRequestSync();
		// Errors are reported as the exception's simple class name, the same form used for read
		// failures above.
		if (ht.e != null) {
			return ht.e.getClass().getSimpleName();
		}
		String resData = ht.getStringFromResponse();
		android.util.Log.d(TAG_PREFIX + TAG, resData);
		return resData;
	}

	
}
