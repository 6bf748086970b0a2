/*
 * Downloads one main expansion (OBB) file with Google's expansion downloader library and reports
 * the outcome to native code through three native callbacks: completion with a file path,
 * fractional progress, and numeric response codes. s3eGoogleAPKDownloaderInitialize stores the
 * expected version and size in the static xAPKS entry, then probes the existing file. It may
 * request storage permission or switch Helpers.EXP_PATH, and then calls
 * s3eGoogleAPKDownloaderStartDownload, which either reports the file as complete or starts the
 * download service and connects the client stub. The service then calls back through
 * onServiceConnected, onDownloadStateChanged and onDownloadProgress, and the mStatePaused flag
 * ties cancelling to a later resume. validateXAPKZipFiles checks each zip entry's CRC on a
 * background thread and stops once onActivityDestroy sets mCancelValidation.
 */
package com.evrerio.s3eGoogleAPKDownloader;

import android.Manifest.permission;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.lornevo.viewer.PermissionResultListener;
import com.lornevo.viewer.SystemManager;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Receives host activity lifecycle events through ActivityListener and downloader service events
 * through IDownloaderClient; the stub must be created in onActivityCreate before onActivityStart
 * can connect it.
 */
public class s3eGoogleAPKDownloader extends ActivityListener implements IDownloaderClient {

	/**
	 * The same request code goes to requestPermission and to the PermissionResultListener, so the
	 * two must stay equal.
	 */
	private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST = 100;
	
	private static final String LOG_TAG = "Abs_s3eGoogleAPKDownloader";

	/**
	 * Codes passed to native_onResponseCallback; the native side must use the same numbers, and
	 * the WIFI_DISABLED code is also sent for general failures and lost network.
	 */
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN = 1;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED = 2;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE = 3;
	private static final int GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL = 4;

	/**
	 * Set by s3eGoogleAPKDownloaderCancelDownload; while true, progress is not forwarded to native
	 * code and the next start request resumes the paused download instead of starting the service.
	 */
	private boolean mStatePaused = false;
	private int mState;
	private int mRetryCount = 0;
	/**
	 * Makes STATE_COMPLETED report completion at most once per initialize call;
	 * s3eGoogleAPKDownloaderInitialize clears it.
	 */
	private boolean mStateDownloaded = false;

	/**
	 * Static reference to the most recently started listener, set in onActivityStart.
	 */
	public static s3eGoogleAPKDownloader m_Activity = null;

	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}

	/**
	 * Proxy to the download service; null until onServiceConnected, which is why cancel and resume
	 * check it first.
	 */
	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;

	/**
	 * Static, so the choice made by the last initialize call applies to every later connect and
	 * resume.
	 */
	private static boolean sAllowCellular = true;

	/**
	 * The three wrappers catch UnsatisfiedLinkError, so an event whose native function is not
	 * linked is logged and dropped instead of crashing the app.
	 */
	private static void run_native_onResponseCallback(final int respCode) {
		try {
			native_onResponseCallback(respCode);
		} catch (UnsatisfiedLinkError e) {
			Log.i(LOG_TAG, "native method native_onResponseCallback not available");
		}
	}

	private static void run_native_onDownloadUpdate(final float completed) {
		try {
			native_onDownloadUpdate(completed);
		} catch (UnsatisfiedLinkError e) {
			Log.i(LOG_TAG, "native method native_onDownloadUpdate not available");
		}
	}

	private static void run_native_onDownloadCompleteCallback(final String fileName) {
		try {
			native_onDownloadCompleteCallback(fileName);
		} catch (UnsatisfiedLinkError e) {
			Log.i(LOG_TAG, "native method native_onDownloadCompleteCallback not available");
		}
	}

	/**
	 * Weight of each new speed sample in the moving average: 0.5% new sample, 99.5% previous
	 * average.
	 */
	private static final float SMOOTHING_FACTOR = 0.005f;

	/**
	 * Fields are mutable because s3eGoogleAPKDownloaderInitialize overwrites them at run time.
	 */
	private static class XAPKFile {
		public boolean mIsMain;
		public int mFileVersion;
		public long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Holds exactly one entry, and the initialize method writes xAPKS[0] directly; its built-in
	 * version and size are replaced on each initialize call.
	 */
	private static final XAPKFile[] xAPKS = {
		new XAPKFile(true, 1, 609024L)
	};

	/**
	 * Returns false at the first file that is missing or has an unexpected size; with an empty
	 * array it would return true.
	 */
	boolean expansionFilesDelivered() {
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
				return false;
		}

		return true;
	}
	/**
	 * Written by onActivityDestroy on the caller's thread and read by the background loop after
	 * each chunk.
	 */
	private boolean mCancelValidation;

	void validateXAPKZipFiles() {
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask =
			new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.i(LOG_TAG, "onPreExecute");
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Returns false on the first missing file, I/O error, CRC mismatch or
				// cancellation, and true only after every entry of every file has been checked.
				for (XAPKFile xf : xAPKS) {
					String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);


					if (!Helpers.doesFileExist(LoaderAPI.getActivity(), fileName, xf.mFileSize, false))
						return false;

					// Turns the bare expansion file name into the path the zip is opened from,
					// which depends on the current Helpers.EXP_PATH.
					fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
					Log.i(LOG_TAG, "doInBackground " + fileName);


					ZipResourceFile zrf;
					// One 256 KiB buffer is reused for every chunk of every entry.
					byte[] buf = new byte[1024 * 256];
					DataInputStream dis = null;
					try {
						zrf = new ZipResourceFile(fileName);
						ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
						
						// The progress total is the sum of the entries' compressed lengths.
						long totalCompressedLength = 0;
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalCompressedLength += entry.mCompressedLength;
						}
						float averageVerifySpeed = 0;
						long totalBytesRemaining = totalCompressedLength;
						long timeRemaining;

						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// Entries whose CRC field holds -1 are skipped without being read.
							if (-1 != entry.mCRC32) {
								long length = entry.mUncompressedLength;
								CRC32 crc = new CRC32();
								dis = new DataInputStream(zrf.getInputStream(entry.mFileName));

								long startTime = SystemClock.uptimeMillis();
								while (length > 0) {
									// Each chunk is the smaller of what remains and the buffer
									// size; a 609024-byte entry is read as 262144, 262144 and
									// 84736 bytes.
									int seek = (int) (length > buf.length ? buf.length : length);
									dis.readFully(buf, 0, seek);
									crc.update(buf, 0, seek);
									length -= seek;
									long currentTime = SystemClock.uptimeMillis();
									long timePassed = currentTime - startTime;
									// A chunk that finishes within the same millisecond gives no
									// sample, which avoids dividing by zero.
									if (timePassed > 0) {
										// Speed is in bytes per millisecond.
										float currentSpeedSample = (float) seek / (float) timePassed;
										if (0 != averageVerifySpeed) {
											// Exponential moving average: with an average of 100
											// and a sample of 300, the new average is 0.005*300 +
											// 0.995*100 = 101.
											averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
										} else {
											averageVerifySpeed = currentSpeedSample;
										}
										totalBytesRemaining -= seek;
										// Bytes divided by bytes per millisecond gives the
										// estimated remaining time in milliseconds.
										timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
										this.publishProgress(
												new DownloadProgressInfo(
													totalCompressedLength,
													totalCompressedLength - totalBytesRemaining,
													timeRemaining,
													averageVerifySpeed
												)
										);
									}
									// Resetting the start time makes each sample measure only the
									// latest chunk.
									startTime = currentTime;
									// Cancelling returns false, so onPostExecute reports no
									// unverified file as complete to native code.
									if (mCancelValidation)
										return false;
								}
								// On a mismatch the method returns false while the stream is still
								// open, and the finally block closes it.
								if (crc.getValue() != entry.mCRC32) {
									Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
									Log.e("LVLDL", "In file: " + entry.getZipFileName());
									return false;
								}
								// Clearing the reference stops the finally block from closing this
								// stream a second time.
								dis.close();
								dis = null;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					} finally {
						if (dis != null) {
							try {
								dis.close();
							} catch (IOException e) {
								e.printStackTrace();
								// A return inside finally replaces any value already being
								// returned, so a failed close turns a result into false.
								return false;
							}
						}
					}
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				// Validation progress is only logged here and is not forwarded to native code.
				Log.i(LOG_TAG, "onProgressUpdate mOverallTotal= " + values[0].mOverallTotal + " mOverallProgress=" + values[0].mOverallProgress + " mTimeRemaining=" + values[0].mTimeRemaining + " mCurrentSpeed=" + values[0].mCurrentSpeed);
				
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Log.i(LOG_TAG, "onPostExecute " + result);

				// Only a fully verified run reports the files to native code; a failed or
				// cancelled check sends no callback at all.
				if (result) {
					for (XAPKFile xf : xAPKS) {
						String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
						fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);

						Log.i(LOG_TAG, "onPostExecute native_onDownloadCompleteCallback " + fileName);
						run_native_onDownloadCompleteCallback(fileName);
					}
				}
				super.onPostExecute(result);
			}
		};

		// onPreExecute, onProgressUpdate and onPostExecute run on the thread that owns the main
		// looper, and doInBackground runs on a worker thread.
		validationTask.execute(new Object());
	}

	@Override
	public void onActivityStop() {
		super.onActivityStop();
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onActivityCreate");
		
		// Creates the client stub that onActivityStart, onServiceConnected and the start logic
		// rely on.
		initializeDownloadUI();
	}

	@Override
	public void onActivityStart() {
		Log.i(LOG_TAG, "onActivityStart");

		m_Activity = this;

		// The stub is null if onActivityCreate has not run; otherwise this reconnects it each time
		// the activity starts.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(LoaderAPI.getActivity());
		}
	}

	@Override
	public void onActivityWillStop() {
		Log.i(LOG_TAG, "onActivityWillStop");

		if (null != mDownloaderClientStub) {
			try {
				// Errors from disconnect are caught and logged so that stopping the activity does
				// not fail.
				mDownloaderClientStub.disconnect(LoaderAPI.getActivity());
			} catch (Exception e) {
				Log.i(LOG_TAG, "mDownloaderClientStub.disconnect error " + e.getMessage());
			}
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		Log.i(LOG_TAG, "onServiceConnected");

		// Wraps the service's Messenger so that later calls are sent to the service as messages.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);

		// The cellular flag is only ever set, never cleared, so a false setting leaves the
		// service's existing flags unchanged.
		if (sAllowCellular) {
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
		}

		// Registers this client's messenger so the service sends state and progress callbacks
		// here.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	private void initializeDownloadUI() {
		Log.i(LOG_TAG, "initializeDownloadUI");
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, s3eGoogleAPKDownloaderService.class);
	}

	@Override
	public void onActivityWillDestroy() {
		super.onActivityWillDestroy();
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
	}


	@Override
	public void onDownloadStateChanged(int newState) {
		Log.i(LOG_TAG, "onDownloadStateChanged newState = " + newState);

		setState(newState);
		// Failure, URL-fetch failure and lost network pause the download first and then send the
		// WIFI_DISABLED code; the unlicensed, SD-card and cellular-permission cases only send a
		// code; the other listed states are only logged.
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_IDLE");
				break;
			case IDownloaderClient.STATE_FETCHING_URL:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FETCHING_URL");
				break;

			case IDownloaderClient.STATE_CONNECTING:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_CONNECTING");
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_DOWNLOADING");
				break;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FAILED_CANCELED");
				break;

			case IDownloaderClient.STATE_FAILED:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FAILED");

				// Pausing sets mStatePaused, so a later start request resumes the download through
				// the service.
				s3eGoogleAPKDownloaderCancelDownload();
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
				break;

			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FAILED_FETCHING_URL:");
				s3eGoogleAPKDownloaderCancelDownload();
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
				break;

			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FAILED_UNLICENSED:");
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
				break;

			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_FAILED_SDCARD_FULL:");
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_FULL);
				break;

			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:");
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_SDCARD_UNAVAILABLE);
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				s3eGoogleAPKDownloaderCancelDownload();
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_PAUSED_BY_REQUEST:");
				break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:");
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:");

				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_WIFI_DISABLED);
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_PAUSED_ROAMING:");
				break;

			case IDownloaderClient.STATE_COMPLETED:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_COMPLETED:");

				// Checks the file on disk instead of trusting the state alone; a missing file or
				// wrong size produces the UNKNOWN code instead of a completion callback.
				if (!mStateDownloaded) {
					if (expansionFilesDelivered()) {
						mStateDownloaded = true;
						Log.i(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: expansionFilesDelivered");
						// Sends one completion callback per expansion file, using the same full
						// path that the start logic reports.
						for (XAPKFile xf : xAPKS) {
							String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
							fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);
							Log.i(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: native_onDownloadCompleteCallback " + fileName);
							run_native_onDownloadCompleteCallback(fileName);
						}
					} else {
						Log.i(LOG_TAG, "IDownloaderClient.STATE_COMPLETED: !expansionFilesDelivered");
						run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
					}
				}

				break;

			// States not handled above are reported with the UNKNOWN code.
			default:
				Log.i(LOG_TAG, "IDownloaderClient.STATE_UNKNOWN: " + newState);
				run_native_onResponseCallback(GOOGLE_PACKAGE_DOWNLOADER_RESPONSE_DOWNLOAD_ERROR_UNKNOWN);
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Log.i(LOG_TAG, "onDownloadProgress mOverallTotal= " + progress.mOverallTotal + " mOverallProgress=" + progress.mOverallProgress + " mTimeRemaining=" + progress.mTimeRemaining + " mCurrentSpeed=" + progress.mCurrentSpeed);

		// Produces a fraction: 304512 of 609024 bytes gives 0.5; a total of zero makes float
		// division return NaN or Infinity.
		float fprogress = (float)(progress.mOverallProgress) / (float)(progress.mOverallTotal);
		Log.i(LOG_TAG, "onDownloadProgress native_onDownloadUpdate " + fprogress);

		// Any progress report clears the retry counter.
		mRetryCount = 0;

		// While paused, progress is logged but not sent to native code.
		if (!mStatePaused) {
			run_native_onDownloadUpdate(fprogress);
		}
	}

	@Override
	public void onActivityDestroy() {
		// The validation task sees this at its next chunk and returns false.
		mCancelValidation = true;
		Log.i(LOG_TAG, "onActivityDestroy");
	}

	// main entry points
	public void s3eGoogleAPKDownloaderInitialize(int versionCode, int packSize, boolean allowCellular) {
		// Overwrites the single xAPKS entry so that every later name and size check uses the
		// caller's version and size; packSize is an int, so sizes are limited to 2147483647 bytes.
		Log.i(LOG_TAG, "s3eGoogleAPKDownloaderInitialize versionCode=" + versionCode + " packSize=" + packSize + " allowCellular=" + allowCellular);

		xAPKS[0].mIsMain = true;
		xAPKS[0].mFileVersion = versionCode;
		xAPKS[0].mFileSize = packSize;
		sAllowCellular = allowCellular;
		// Clearing the flag lets STATE_COMPLETED report completion again after re-initialization.
		mStateDownloaded = false;
		mRetryCount = 0;

		s3eGoogleAPKDownloaderCheckPermissions();
	}

	private void s3eGoogleAPKDownloaderRequestPermission() {
		// With no SystemManager, nothing happens and the download never starts; a permission
		// status of 403 triggers a request, and any other status starts the download at once.
		if (SystemManager.systemManager() != null) {
			if (SystemManager.systemManager().getPermission(permission.WRITE_EXTERNAL_STORAGE) == 403) {
				SystemManager.systemManager().requestPermission(LOG_TAG, permission.WRITE_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST,
					new PermissionResultListener(permission.WRITE_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST) {
						@Override
						public void onPermissionResult(int result) {
							// Result 200 starts the download, 423 switches to the fallback path
							// and then starts it, and any other result does nothing.
							switch (result) {
								case 200: {
									Log.i(LOG_TAG, "onActivityRequestPermissionsResult permission WRITE_EXTERNAL_STORAGE granted yohooo, so start extracting");
									s3eGoogleAPKDownloaderStartDownload();
									break;
								}
								case 423: {
									Log.i(LOG_TAG, "onActivityRequestPermissionsResult permission WRITE_EXTERNAL_STORAGE denied, so change obb path");
									s3eGoogleAPKDownloaderChangeObbPath();
									s3eGoogleAPKDownloaderStartDownload();
									break;
								}
								default:
									break;
								}
						}
					}
				);
			} else {
				s3eGoogleAPKDownloaderStartDownload();
			}
		}
	}

	private void s3eGoogleAPKDownloaderCheckPermissions() {

		// For each file, a missing file switches to the fallback path, and an existing file that
		// cannot be opened hands control to the permission request and ends the loop; the download
		// is started once per file that passes.
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
			fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);

			File obbFile = new File(fileName);
			if (obbFile.exists()) {
				FileInputStream inputStream = null;
				boolean checkPermission = true;

				// Opening and immediately closing the stream only tests whether the existing file
				// is readable.
				try {
					inputStream = new FileInputStream(obbFile);
					inputStream.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException " + e + ", so checkPermission = false;");
					checkPermission = false;
 				}

				if (checkPermission == false) {
					s3eGoogleAPKDownloaderRequestPermission();
					return;
				}
			} else {
				Log.i(LOG_TAG, "s3eGoogleAPKDownloaderCheckPermissions file " + fileName + " doesn't exist so change path");
				s3eGoogleAPKDownloaderChangeObbPath();
			}
			s3eGoogleAPKDownloaderStartDownload();
		}
	}

	private void s3eGoogleAPKDownloaderChangeObbPath() {
		// Replaces the library's static base path for the rest of the process, which changes every
		// later generated file path.
		Helpers.EXP_PATH = File.separator + "Android" + File.separator + "data" + File.separator;
		Log.i(LOG_TAG, "s3eGoogleAPKDownloaderChangeObbPath to folder" + Helpers.EXP_PATH);
	}

	private void s3eGoogleAPKDownloaderStartDownload() {
		Log.i(LOG_TAG, "s3eGoogleAPKDownloaderStartDownload");

		// If the expected files are already present, the service is never contacted and native
		// code is told at once.
		if (!expansionFilesDelivered()) {
			Log.i(LOG_TAG, "!expansionFilesDelivered()");
			// Resuming after a cancel re-applies the cellular flag and client messenger and then
			// asks the service to continue; if the service is not connected, the flag is still
			// cleared and nothing is sent.
			if (mStatePaused) {
				mStatePaused = false;
				if (mRemoteService != null) {
					if (sAllowCellular) {
						mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
					}
					mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
					mRemoteService.requestContinueDownload();
				}
			} else {
				try {
					// Build an intent that we will use to start the requested download:
					Intent launchIntent = LoaderAPI.getActivity().getIntent();
					// Copies the launch intent's action and categories so that tapping the
					// download notification reopens this same activity.
					Intent intentToLaunchThisActivityFromNotification = new Intent(LoaderAPI.getActivity(), LoaderAPI.getActivity().getClass());
					intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

					if (launchIntent.getCategories() != null) {
						for (String category : launchIntent.getCategories()) {
							intentToLaunchThisActivityFromNotification.addCategory(category);
						}
					}
					// Build PendingIntent used to open this activity from Notification
					PendingIntent pendingIntent = PendingIntent.getActivity(LoaderAPI.getActivity(), 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					// Request to start the download
					int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(LoaderAPI.getActivity(), pendingIntent, s3eGoogleAPKDownloaderService.class);
					// When the service was started, the method returns here without connecting the
					// stub; NO_DOWNLOAD_REQUIRED and a NameNotFoundException both fall through to
					// the connect below.
					if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
						return;
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
					e.printStackTrace();
				}
			}

			// connect to the downloader service so that we can receive callbacks
			if (null != mDownloaderClientStub) {
				mDownloaderClientStub.connect(LoaderAPI.getActivity());
			}
		} else {
			// All data is here, report the expansion files to native code
			Log.i(LOG_TAG, "s3eGoogleAPKDownloaderInitialize: expansionFilesDelivered()");
			for (XAPKFile xf : xAPKS) {
				String fileName = Helpers.getExpansionAPKFileName(LoaderAPI.getActivity(), xf.mIsMain, xf.mFileVersion);
				fileName = Helpers.generateSaveFileName(LoaderAPI.getActivity(), fileName);

				Log.i(LOG_TAG, "s3eGoogleAPKDownloaderInitialize:  native_onDownloadCompleteCallback " + fileName);
				run_native_onDownloadCompleteCallback(fileName);
			}
		}
	}


	/**
	 * Has effect only after onServiceConnected; setting mStatePaused makes the next start request
	 * resume the download and stops progress from reaching native code.
	 */
	public void s3eGoogleAPKDownloaderCancelDownload() {
		if (mRemoteService != null) {
			Log.i(LOG_TAG, "s3eGoogleAPKDownloaderCancelDownload");
			mRemoteService.requestPauseDownload();

			mStatePaused = true;
		}
	}
	
	/**
	 * Implemented in the native library; these are called only through the run_ wrappers, which
	 * tolerate a missing implementation.
	 */
	private static native void native_onDownloadCompleteCallback(String fileName);
	private static native void native_onDownloadUpdate(float progress);
	private static native void native_onResponseCallback(int result);
}
