/*
 * Shows an office document with the wxiwei reader and reports study time to a server while the
 * document is open. onCreate reads course, student and file fields by position from the "url"
 * extra and builds localPath. It then creates the controller and frame and posts openDocument,
 * which opens the file and starts a study session: one start request, then a repeating time report
 * and, when minutes is nonzero, a repeating reminder dialog. As the controller's IMainFrame, the
 * activity answers integer action codes in doActionEvent and returns fixed reader settings.
 * fullScreen(true) adds five floating buttons through the WindowManager; onPause and onResume
 * remove and re-add them, and onBackPressed and onDestroy cancel both handlers' runnables.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.net.ApiUrls;
import app.net.DensityUtils;
import app.course.base.common.util.FileIntents;
import app.course.base.common.widget.dialog.ReminderDialog;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;
import com.wxiwei.office.common.IOfficeToPicture;
import com.wxiwei.office.officereader.AppFrame;
import com.wxiwei.office.officereader.beans.AImageButton;
import com.wxiwei.office.officereader.beans.AImageCheckButton;
import com.wxiwei.office.res.ResKit;
import com.wxiwei.office.ss.sheetbar.SheetBar;
import com.wxiwei.office.system.IMainFrame;
import com.wxiwei.office.system.MainControl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 提供office文档阅读功能
 */
public class OfficeRead extends BaseActivity implements IMainFrame {

	/**
	 * Created in onCreate and cleared by dispose; the callbacks below use it directly, so they
	 * expect onCreate to have run and dispose not yet.
	 */
	public MainControl mainControl;

	/**
	 * Made with empty text in openDocument and reused by the find actions, which set the text and
	 * then show it; it is null before openDocument runs.
	 */
	public Toast toast;
	/**
	 * The five buttons are created on the first fullScreen(true) and live as separate windows
	 * added through windowManager, not as children of appFrame.
	 */
	public AImageButton menuButton;
	public AImageButton sideButton;
	public AImageCheckButton highlightButton;
	public AImageCheckButton drawButton;
	public AImageButton closeButton;
	/**
	 * Stays null until the first fullScreen(true); dispose treats a non-null value as the sign
	 * that the buttons exist.
	 */
	public WindowManager windowManager = null;
	/**
	 * One shared instance: each addView call gets this same object after its gravity, x and y are
	 * changed for that button.
	 */
	public WindowManager.LayoutParams layoutParams = null;
	/**
	 * Set by fullScreen; setDrawButtonChecked and setHighlightButtonChecked touch the buttons only
	 * while it is true.
	 */
	public boolean fullScreenEnabled;

	public AppFrame appFrame;
	public SheetBar sheetBar;
	public boolean writeLog = true;
	/**
	 * Boxed Integer of Color.GRAY, handed to the controller by getViewBackground.
	 */
	public Object viewBackground = Color.GRAY;

	/**
	 * Set by dispose; once true, updateToolsbarStatus returns at once.
	 */
	public boolean disposed;

	/**
	 * Resolved by the first saveBitmap call to a tempPic folder and reused for every later export.
	 */
	public String picDir;

	public boolean thumbnail;

	/**
	 * Handler on the thread that builds the activity; it runs refreshRunnable.
	 */
	public Handler mainHandler = new Handler();
	public Runnable refreshRunnable;

	public Handler reminderHandler = new Handler();
	public Runnable reminderRunnable;

	public ReminderDialog reminderDialog;
	/**
	 * Reminder interval in milliseconds, set by scheduleReminder and reused by the dialog listener
	 * to queue the next reminder.
	 */
	public int reminderDelay;
	/**
	 * The tenth query value; onCreate parses the same fields whether or not it equals "1".
	 */
	public String needsDownload;
	public String caiNo;
	public String clsNo;
	public String stuNo;
	public String fileUrl;
	public String fileSuffix;
	/**
	 * Minutes from the sixth query value. Zero means no welcome dialog, no reminders and a
	 * one-minute report interval.
	 */
	public int reminderMinutes;
	public String curId;

	/**
	 * Download directory plus the decorated file name; it is opened by the controller, shared by
	 * shareFile and checked by loadFailedReceiver.
	 */
	public String localPath;

	/**
	 * Touch events from the controller are ignored; false is returned for each one.
	 */
	@Override
	public boolean onEventMethod(View arg0, MotionEvent arg1, MotionEvent arg2,
			float arg3, float arg4, byte arg5) {
		return false;
	}

	/**
	 * The flag is set first so updateToolsbarStatus stops. The buttons are disposed only when
	 * windowManager is set, i.e. after fullScreen(true) has run at least once.
	 */
	@Override
	public void dispose() {
		disposed = true;
		if (mainControl != null) {
			mainControl.dispose();
			mainControl = null;
		}
		sheetBar = null;
		if (appFrame != null) {
			appFrame = null;
		}
		if (windowManager != null) {
			windowManager = null;
			layoutParams = null;

			menuButton.dispose();
			sideButton.dispose();
			highlightButton.dispose();
			drawButton.dispose();
			closeButton.dispose();
			menuButton = null;
			sideButton = null;
			highlightButton = null;
			drawButton = null;
			closeButton = null;
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void showProgressBar(boolean visible) {
		// Needs FEATURE_INDETERMINATE_PROGRESS, which onCreate requests.
		setProgressBarIndeterminateVisibility(visible);
	}

	@Override
	public void updateToolsbarStatus() {
		if (appFrame == null) {
			return;
		}
		if (disposed) {
			return;
		}
	}

	/**
	 * Codes handled here return true and unknown codes return false. An exception outside the
	 * inner try blocks is logged by the outer catch, and the method still returns true.
	 */
	@Override
	public boolean doActionEvent(int actionID, Object obj) {
		try {
			switch (actionID) {
			case 0:
				onBackPressed();
				return true;
			// Opens the URL held in a string resource with ACTION_VIEW; a failure to start it is
			// logged instead of thrown.
			case 15:
				try {
					// 显示帮助界面
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getResources().getString(
									R.string.sys_url_wxiwei)));
					startActivity(intent);
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			case 20:
				updateToolsbarStatus();
				return true;
			case 25:
				// 更新标题
				try {
					// obj must be a String; any other type fails the cast and is only logged.
					setTitle((String) obj);
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			// Only flips flagToggled; nothing else changes.
			case 268435464:
				try {
					toggleFlag();
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			case 1073741828:
				// obj must be an Integer; null or another type throws, and the outer catch logs
				// it.
				int index = (Integer) obj;
				sheetBar.setFocusSheetButton(index);
				return true;
			// Accepted with no action, so the controller sees it as handled.
			case 536870912:
				return true;
			case 536870913: {
				// 调用系统分享文件功能
				try {
					shareFile();
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			case 536870937: {
				try {
					// 启动绘图功能
					setDrawingEnabled(true);
					mainControl.getSysKit().getCalloutManager()
							.setDrawingMode(1);
					// Posting to appFrame runs action 536870942 on a later UI message, after
					// drawing mode 1 is set.
					appFrame.post(new Runnable() {
						@Override
						public void run() {
							mainControl.actionEvent(536870942, null);
						}
					});
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			case 536870938: {
				try {
					// 禁止绘图功能
					setDrawingEnabled(false);
					mainControl.getSysKit().getCalloutManager()
							.setDrawingMode(0);
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			case 536870939: {
				try {
					// obj must be a Boolean: true selects drawing mode 1, checks the draw button
					// and posts the same follow-up action as above; false resets the mode to 0.
					if ((Boolean) obj) {
						mainControl.getSysKit().getCalloutManager()
								.setDrawingMode(1);
						setDrawButtonChecked();
						appFrame.post(new Runnable() {
							@Override
							public void run() {
								mainControl.actionEvent(536870942, null);
							}
						});
					} else {
						mainControl.getSysKit().getCalloutManager()
								.setDrawingMode(0);
					}
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			case 536870940: {
				try {
					// Same pattern with mode 2 and the highlight button, but with no posted
					// follow-up action.
					if ((Boolean) obj) {
						mainControl.getSysKit().getCalloutManager()
								.setDrawingMode(2);
						setHighlightButtonChecked();
					} else {
						mainControl.getSysKit().getCalloutManager()
								.setDrawingMode(0);
					}
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}

			// 搜索、查找
			case 788529152: {
				try {
					// The key is trimmed first, so an empty or all-space key skips the search and
					// goes straight to the not-found toast.
					String key = ((String) obj).trim();
					if (key.length() > 0
							&& mainControl.getFind().find(key)) {
						// 查找成功
						setFindBackForwardState(true);
					} else {
						// 查找失败，未查找到要关键字
						setFindBackForwardState(false);
						toast.setText(getLocalString("DIALOG_FIND_NOT_FOUND"));
						toast.show();
					}
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}

				return true;
			}
			case 788529153: {
				try {
					// Only a failed backward step gives feedback; a successful one shows nothing.
					if (!mainControl.getFind().findBackward()) {
						// 已查找到文档头，未查找到要关键字
						toast.setText(getLocalString("DIALOG_FIND_TO_BEGIN"));
						toast.show();
					}
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			case 788529154: {
				try {
					if (!mainControl.getFind().findForward()) {
						// 已查找到文档尾，未查找到要关键字
						toast.setText(getLocalString("DIALOG_FIND_TO_END"));
						toast.show();
					}
				} catch (Exception e) {
					mainControl.getSysKit().getErrorKit().writerLog(e);
				}
				return true;
			}
			default:
				return false;
			}
		} catch (Exception e) {
			mainControl.getSysKit().getErrorKit().writerLog(e);
		}
		return true;
	}

	/**
	 * The find-state, page-image and layout-complete callbacks are accepted and ignored.
	 */
	@Override
	public void setFindBackForwardState(boolean state) {

	}

	@Override
	public void updateViewImages(List<Integer> pages) {

	}

	@Override
	public void completeLayout() {

	}

	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public int getTopBarHeight() {
		return 0;
	}

	@Override
	public int getBottomBarHeight() {
		// The sheet bar's height when one exists, otherwise 0.
		return sheetBar != null ? sheetBar.getSheetbarHeight() : 0;
	}

	/**
	 * Changed only by toggleFlag.
	 */
	public boolean flagToggled;

	public final void toggleFlag() {
		flagToggled = !flagToggled;
	}

	/**
	 * Fixed reader settings returned to the controller; none of them can be changed at runtime.
	 */
	@Override
	public boolean isTouchZoom() {
		return true;
	}

	@Override
	public boolean isDrawPageNumber() {
		return true;
	}

	@Override
	public byte getPageListViewMovingPosition() {
		return 0;
	}

	@Override
	public byte getWordDefaultView() {
		return 0;
	}

	@Override
	public boolean isChangePage() {
		return true;
	}

	@Override
	public boolean isShowZoomingMsg() {
		return true;
	}

	@Override
	public boolean isShowPasswordDlg() {
		return true;
	}

	@Override
	public boolean isShowTXTEncodeDlg() {
		return true;
	}

	@Override
	public boolean isShowProgressBar() {
		return true;
	}

	@Override
	public String getTXTDefaultEncode() {
		// Plain-text files are decoded as GBK unless the user picks another encoding.
		return "GBK";
	}

	@Override
	public boolean isShowFindDlg() {
		return true;
	}

	@Override
	public boolean isIgnoreOriginalSize() {
		return false;
	}

	/**
	 * Ignored, so isIgnoreOriginalSize keeps returning false.
	 */
	@Override
	public void setIgnoreOriginalSize(boolean ignoreOriginalSize) {
	}

	@Override
	public boolean isZoomAfterLayoutForWord() {
		return true;
	}

	@Override
	public boolean isPopUpErrorDlg() {
		return true;
	}

	@Override
	public void changeZoom() {
	}

	@Override
	public void changePage() {
	}

	@Override
	public void error(int errorCode) {
	}

	/**
	 * App-specific external storage when it is available, otherwise the internal files directory;
	 * getExternalFilesDir returns null when external storage is missing.
	 */
	@Override
	public File getTemporaryDirectory() {
		File file = getExternalFilesDir(null);
		if (file != null) {
			return file;
		} else {
			return getFilesDir();
		}
	}

	@Override
	public Object getViewBackground() {
		return viewBackground;
	}

	/**
	 * 分享文件功能
	 */
	public void shareFile() {
		// The single local file is wrapped in a one-element list because ACTION_SEND_MULTIPLE
		// carries EXTRA_STREAM as a list.
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		File file = new File(localPath);
		uriList.add(Uri.fromFile(file));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.putExtra(Intent.EXTRA_STREAM, uriList);
		// The generic binary type lets any app that takes arbitrary files appear in the chooser.
		intent.setType("application/octet-stream");
		startActivity(Intent.createChooser(intent,
				getResources().getText(R.string.sys_share_title)));
	}

	@Override
	public boolean isThumbnail() {
		return thumbnail;
	}

	@Override
	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public void openFileFinish() {
		// The controller's view goes into appFrame filling both directions; no other code adds a
		// document view to appFrame.
		View view = mainControl.getView();
		appFrame.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Every export overwrites the same export_image.jpg, under external storage or, when that is
	 * not mounted, internal storage. The bitmap is recycled in finally, even after an IOException,
	 * so getBitmap makes a new one for the next export.
	 */
	public final void saveBitmap(Bitmap bitmap) {
		if (null == bitmap) {
			return;
		}
		// The folder is worked out once: external storage root when mounted, else the internal
		// files dir, plus tempPic.
		if (picDir == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				picDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				picDir = getFilesDir().getAbsolutePath();
			}
			File f = new File(picDir + File.separatorChar + "tempPic");
			if (!f.exists()) {
				f.mkdir();
			}
			picDir = f.getAbsolutePath();
		}

		File fBitmap = new File(picDir + File.separatorChar
				+ "export_image.jpg");
		try {
			// Deleting and recreating starts each export from an empty file.
			if (fBitmap.exists()) {
				fBitmap.delete();
			}
			fBitmap.createNewFile();
			FileOutputStream out = new FileOutputStream(fBitmap);
			try {
				// JPEG at quality 100, the highest setting.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			mainControl.getSysKit().getErrorKit().writerLog(ex);
		} finally {
			bitmap.recycle();
		}
	}

	@Override
	public boolean isWriteLog() {
		return writeLog;
	}

	@Override
	public void setWriteLog(boolean writeLog) {
		this.writeLog = writeLog;
	}

	/**
	 * Registered in onCreate for the "loadfailed" action. When localPath is a regular file, it
	 * asks whether to open the file in another app; otherwise it shows a short toast.
	 */
	public BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final File file = new File(localPath);
			if (file.isFile()) {
				new AlertView
						.Builder()
						.setContext(context)
						.setStyle(AlertView.Style.Alert)
						.setTitle("温馨提示")
						.setMessage("文件部分解析失败，点击确定选择其他应用打开,点击取消继续查看。\n\n请注意，用其他应用打开文档前请将本应用加入内存清理白名单，否则有可能造成无法记录课时。")
						.setCancelText("取消")
						.setOthers(new String[]{"确定"})
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(Object o, int position) {
								// Position 0 is the single entry passed to setOthers; the cancel
								// button causes no action.
								switch (position) {
								case 0:
									startActivity(FileIntents
											.createOpenIntent(
													OfficeRead.this, file));
									break;
								}
							}
						}).build().show();
			} else {
				Toast.makeText(OfficeRead.this, "对不起，这不是合法文件！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(int id) {
		// Dialog creation by id is handed to the controller.
		return mainControl.getDialog(this, id);
	}

	@Override
	public void onDestroy() {
		// However the screen ends, no report or reminder outlives it.
		mainHandler.removeCallbacks(refreshRunnable);
		reminderHandler.removeCallbacks(reminderRunnable);
		// Disposed before the receiver is unregistered; unregisterReceiver pairs with the
		// registerReceiver call in onCreate.
		dispose();
		unregisterReceiver(loadFailedReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// When the controller returns Boolean true for action value 1358954496, the five buttons
		// are removed. onResume re-adds them under the same test, so the two checks must stay
		// matched, and both rely on fullScreen(true) having created windowManager and the buttons.
		Object b = mainControl.getActionValue(1358954496, null);
		if (b != null && (Boolean) b) {
			windowManager.removeView(menuButton);
			windowManager.removeView(sideButton);
			windowManager.removeView(highlightButton);
			windowManager.removeView(drawButton);
			windowManager.removeView(closeButton);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Object b = mainControl.getActionValue(1358954496, null);
		if (b != null && (Boolean) b) {
			// Same layout as fullScreen: highlight at the top right, draw one button height lower,
			// close two lower, menu at the left center, side at the right center. If 48 dp is 96
			// px, draw sits at y 96 and close at y 192.
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			windowManager.addView(highlightButton, layoutParams);
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			layoutParams.y = layoutParams.height;
			windowManager.addView(drawButton, layoutParams);
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			layoutParams.y = layoutParams.height * 2;
			windowManager.addView(closeButton, layoutParams);
			layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			layoutParams.x = 5;
			layoutParams.y = 0;
			windowManager.addView(menuButton, layoutParams);
			// sideButton keeps x 5 and y 0 from menuButton; only its gravity changes.
			layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			windowManager.addView(sideButton, layoutParams);
		}
	}

	@Override
	public String getLocalString(String key) {
		// Strings come from the ResKit singleton, not from this app's resources.
		return ResKit.instance().getLocalString(key);
	}

	@Override
	public void onBackPressed() {
		// With a true value the activity leaves full screen and sends action 1358954498; otherwise
		// any running reader is aborted before the default back handling.
		Object b = mainControl.getActionValue(1358954496, null);
		if (b != null && (Boolean) b) {
			fullScreen(false);
			mainControl.actionEvent(1358954498, null);
		} else {
			if (mainControl.getReader() != null)
				mainControl.getReader().abortReader();
			super.onBackPressed();
		}
		// Either branch then cancels both loops, sets result 1001 with an empty Intent and
		// finishes.
		mainHandler.removeCallbacks(refreshRunnable);
		reminderHandler.removeCallbacks(reminderRunnable);
		setResult(1001, new Intent());
		finish();
	}

	@Override
	public void fullScreen(boolean isFull) {
		fullScreenEnabled = isFull;
		if (fullScreenEnabled) {
			// The floating buttons are created only once; later calls reuse them and the shared
			// layoutParams.
			if (windowManager == null) {
				// The floating buttons are made on the first switch to full screen, each a 48 dp
				// square.
				windowManager = getWindowManager();
				layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
				// Width and height share one value, which is also the vertical step between the
				// stacked top-right buttons.
				layoutParams.width = layoutParams.height = DensityUtils.dp2px(this, 48);
				menuButton = new AImageButton(this);
				sideButton = new AImageButton(this);
				highlightButton = new AImageCheckButton(this);
				drawButton = new AImageCheckButton(this);
				closeButton = new AImageButton(this);
			}
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			windowManager.addView(highlightButton, layoutParams);
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			layoutParams.y = layoutParams.height;
			windowManager.addView(drawButton, layoutParams);
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
			layoutParams.x = 5;
			layoutParams.y = layoutParams.height * 2;
			windowManager.addView(closeButton, layoutParams);
			layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			layoutParams.x = 5;
			layoutParams.y = 0;
			windowManager.addView(menuButton, layoutParams);
			layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			windowManager.addView(sideButton, layoutParams);

			// Hides the parent of the window's title view; it relies on that title view being
			// present.
			View decor = (View) (getWindow().findViewById(android.R.id.title)
					.getParent());
			decor.setVisibility(View.GONE);
			// Both check buttons start in state 2, the same value set by setDrawButtonChecked and
			// setHighlightButtonChecked.
			highlightButton.setState((short) 2);
			drawButton.setState((short) 2);

			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// Full screen forces landscape; leaving it hands orientation back to the sensor.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// Expects an earlier fullScreen(true), since the buttons and windowManager are made
			// there.
			windowManager.removeView(menuButton);
			windowManager.removeView(sideButton);
			windowManager.removeView(highlightButton);
			windowManager.removeView(drawButton);
			windowManager.removeView(closeButton);
			View decor = (View) (getWindow().findViewById(android.R.id.title)
					.getParent());
			decor.setVisibility(View.VISIBLE);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Called by the drawing start and stop actions but does nothing.
	 */
	public void setDrawingEnabled(boolean enable) {
	}

	public void setDrawButtonChecked() {
		// The button exists and is attached only in full screen, so outside it the call does
		// nothing.
		if (fullScreenEnabled) {
			drawButton.setState((short) 2);
			drawButton.postInvalidate();
		}
	}

	public void setHighlightButtonChecked() {
		if (fullScreenEnabled) {
			highlightButton.setState((short) 2);
			highlightButton.postInvalidate();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window flags are set before super.onCreate.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which runs at the end of this
		// method.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		reminderDialog = new ReminderDialog(this);
		// Each time the student confirms the reminder dialog, the next reminder is queued. While
		// the user keeps the screen open, reminders repeat every reminderDelay.
		reminderDialog.setOnVisibilityListener(new ReminderDialog.VisibilityListener() {
			@Override
			public void onVisibilityChanged(boolean confirmed) {
				if (confirmed) {
					reminderHandler.postDelayed(reminderRunnable, reminderDelay);
				}
			}
		});
		// Priority Integer.MAX_VALUE puts this receiver first among ordered-broadcast receivers
		// for "loadfailed".
		IntentFilter filter = new IntentFilter();
		filter.addAction("loadfailed");
		filter.setPriority(Integer.MAX_VALUE);

		registerReceiver(loadFailedReceiver, filter);

		Intent i = getIntent();

		// getExtras must be non-null and hold "url"; otherwise onCreate throws.
		String url = i.getExtras().getString("url");
		// Query parameters are read by position, not by name: 0 cai_no, 1 cls_no, 2 stu_no, 3 file
		// URL, 4 file id, 5 minutes, 6 cur_id, 7 suffix, 8 file name, 9 download flag. A URL with
		// fewer than ten parameters, or a parameter with no '=', throws here and onCreate fails.
		String[] urlarray=url.split("[?]")[1].split("[&]");
		needsDownload=urlarray[9].split("[=]")[1];
		if(needsDownload.equals("1")){
			caiNo=urlarray[0].split("[=]")[1];
			clsNo=urlarray[1].split("[=]")[1];
			stuNo=urlarray[2].split("[=]")[1];
			fileUrl=urlarray[3].split("[=]")[1];
			String fileId=urlarray[4].split("[=]")[1];
			// A non-numeric minutes value throws NumberFormatException.
			reminderMinutes =Integer.parseInt(urlarray[5].split("[=]")[1]);
			curId=urlarray[6].split("[=]")[1];
			// A bare "suffix" with no value splits to one element, so index 1 throws and
			// fileSuffix becomes an empty string.
			try {
				fileSuffix = urlarray[7].split("[=]")[1];
			} catch(Exception e) {
				fileSuffix = "";
			}
			String name=urlarray[8].split("[=]")[1];
		}else{
			caiNo=urlarray[0].split("[=]")[1];
			clsNo=urlarray[1].split("[=]")[1];
			stuNo=urlarray[2].split("[=]")[1];
			fileUrl=urlarray[3].split("[=]")[1];
			String fileId=urlarray[4].split("[=]")[1];
			reminderMinutes =Integer.parseInt(urlarray[5].split("[=]")[1]);
			curId=urlarray[6].split("[=]")[1];
			try {
				fileSuffix = urlarray[7].split("[=]")[1];
			} catch(Exception e) {
				fileSuffix = "";
			}
			String name=urlarray[8].split("[=]")[1];
		}

		// The file name is the last path segment of the decoded URL.
		String fileNameOld = URLDecoder.decode(fileUrl).split("[/]")[URLDecoder.decode(fileUrl).split("[/]").length-1];
		String[] fileNames = fileNameOld.split("[.]");
		// The suffix goes before the extension. For example, lesson.pptx with suffix _2 gives
		// lesson_2.pptx, while a.b.pptx gives a_2.b and a name with no dot throws.
		String fileName = fileNames[0] + fileSuffix + '.' +fileNames[1];
		// The name is joined to the download dir without adding a separator.
		localPath = DensityUtils.getDownloadDir(this)+fileName;

		// mainControl and localPath are set before openDocument runs, because the posted runnable
		// only runs once appFrame is attached by setContentView at the end of this method.
		mainControl = new MainControl(this);
		appFrame = new AppFrame(getApplicationContext());
		appFrame.post(new Runnable() {
			@Override
			public void run() {
				openDocument();
			}
		});
		// Exported pages arrive in callBack as bitmaps and are written as export_image.jpg by
		// saveBitmap.
		mainControl.setOffictToPicture(new IOfficeToPicture() {
			public Bitmap bitmap;

			@Override
			public void callBack(Bitmap bitmap) {
				saveBitmap(bitmap);
			}

			@Override
			public byte getModeType() {
				return 1;
			}

			@Override
			public Bitmap getBitmap(int width, int height) {
				// A zero width or height yields null. The cached bitmap is reused while its size
				// matches and saveBitmap has not recycled it; otherwise a new one is made.
				if (width != 0 && height != 0) {
					if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width
							|| bitmap.getHeight() != height) {
						if (bitmap != null)
							bitmap.recycle();
						bitmap = Bitmap.createBitmap(width, height,
								Bitmap.Config.ARGB_8888);
					}
					return bitmap;
				}
				return null;
			}

			@Override
			public boolean isZoom() {
				return false;
			}

			@Override
			public void setModeType(byte arg0) {
			}

			@Override
			public void dispose() {
			}
		});

		this.setContentView(appFrame);
	}

	/**
	 * The start request goes out at once. With minutes 0, reporting begins right away at
	 * one-minute steps. Otherwise the welcome alert must be dismissed first; for example, 5
	 * minutes then gives a report every 300000 ms and a reminder after 300000 ms.
	 */
	public final void startStudySession() {
		sendStudyStartRequest();

		if (reminderMinutes == 0) {
			startRefreshLoop();
		} else {
			new AlertView
					.Builder()
					.setContext(this)
					.setStyle(AlertView.Style.Alert)
					.setTitle("温馨提示")
					.setMessage("欢迎进入学习课堂,当前课件时间间隔设置为" + reminderMinutes +"，系统将" + reminderMinutes + "分钟自动记录一次学习时间！")
					.setCancelText("确定")
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(Object o, int position) {
							startRefreshLoop();
							scheduleReminder();
						}
					}).build().show();
		}
	}

	public final void openDocument() {
		// The toast is made before the file opens so the find actions always have one to reuse.
		toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		mainControl.openFile(localPath);
		startStudySession();
	}

	/**
	 * Does nothing when minutes is 0. Otherwise it builds a new runnable and posts it once. Each
	 * later reminder is queued by the dialog's confirm listener, not by the runnable itself.
	 */
	public final void scheduleReminder() {
		if (reminderMinutes != 0) {
			reminderDelay = 60 * 1000 * reminderMinutes;
			reminderRunnable = new Runnable() {
				@Override
				public void run() {
					// A reminder due while the dialog is still open does not open a second dialog.
					if (!reminderDialog.isShowing()) {
						reminderDialog.show();
					}
				}
			};
			reminderHandler.postDelayed(reminderRunnable, reminderDelay);
		}
	}

	public final void startRefreshLoop() {
		// Minutes 0 become a one-minute interval; the same minute value is sent in each report.
		final int minute = reminderMinutes == 0 ? 1 : reminderMinutes;
		final int delay = 60 * 1000 * minute;

		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself before building the request, so a failed or slow
				// request never stops the loop. Only removeCallbacks in onBackPressed or onDestroy
				// ends it.
				mainHandler.postDelayed(refreshRunnable, delay);

				String reportUrl = ApiUrls.buildDataTimesCountUrl(stuNo, clsNo, caiNo, minute, "0", curId);

				// A new client is made on every tick; the request is enqueued, so the network call
				// runs on an OkHttp thread and not on mainHandler's thread.
				OkHttpClient client = new OkHttpClient();

				Request.Builder builder = new Request.Builder();
				Request httpRequest = builder.get().url(reportUrl).build();

				Call call = client.newCall(httpRequest);

				// Failures are ignored, and a successful response has its body closed without
				// being read.
				call.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {

					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						response.body().close();
					}
				});
			}
		};

		// The first report waits one full interval and is not sent immediately.
		mainHandler.postDelayed(refreshRunnable, delay);
	}

	/**
	 * Sends one fire-and-forget GET built with the value "2" when the session starts; the reply
	 * body is closed unread and failures are dropped.
	 */
	public final void sendStudyStartRequest() {
		String reportUrl = ApiUrls.buildDataTimesUrl(stuNo, clsNo, caiNo, "2", curId);

		OkHttpClient client = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		Request httpRequest = builder.get().url(reportUrl).build();

		Call call = client.newCall(httpRequest);

		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.body().close();

			}
		});
	}
}
