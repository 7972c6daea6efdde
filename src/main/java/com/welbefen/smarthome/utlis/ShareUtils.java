/*
 * Builds and launches share intents. shareImage and shareToApp query the activities that accept
 * ACTION_SEND for a MIME type and take the first one whose lower-cased package or process name
 * contains a given package string. They aim the intent at that activity explicitly and, for
 * images, attach a file or content URI. When shareToApp finds no match, it shows a toast and opens
 * a store page, after hasNoHandler confirms that some activity can open it. shareSms and
 * marketIntent build plain intents that the system resolves.
 */
package com.welbefen.smarthome.utlis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.welbefen.smarthome.R;

import java.io.File;
import java.util.List;

public class ShareUtils {

	/**
	 * An intent that opens the package's page in the app market.
	 * @return Intent
	 */
	public static Intent marketIntent(String packgename){
		// The market scheme leaves resolution to whatever store app handles it; hasNoHandler can
		// check that one exists first.
		Uri uri = Uri.parse("market://details?id=" + packgename);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	public static void shareImage(Context context, String filePath){
		String packageName = "com.android.mms";

		Boolean hasInstalled = false;
		Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
		shareIntent.setType("text/plain");
		PackageManager pManager = context.getPackageManager();
		List<ResolveInfo> resInfo = pManager.queryIntentActivities(shareIntent, 0);

		if (resInfo != null && resInfo.size() > 0){
			for (ResolveInfo resolveInfo : resInfo) {
				// The match is a substring test on lower-cased names, and the break below keeps
				// the first match.
				if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageName) || resolveInfo.activityInfo.processName.toLowerCase().contains(packageName)) {
					hasInstalled = true;

					try {
						// Blocks the calling thread for half a second before the file is read.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					File file = new File(filePath);
					file.setReadable(true);
					Uri uri;
					shareIntent.setType("image/*");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// From API 24 on, the file is passed as a content URI from the provider
						// whose authority is the app package plus ".provider", with read
						// permission granted.
						uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
						// setFlags replaces all flags, so it has to run before the addFlags call
						// that adds NEW_TASK.
						shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file);
					}
					// The stream is attached only when the path names an existing regular file;
					// otherwise the intent is still sent, without an image.
					if (file.exists() && file.isFile()) {
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
					shareIntent.putExtra("subject", "分享");
					//the next two lines aim the intent at that activity
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

					break;
				}
			}
		}

		if (hasInstalled){
			context.startActivity(shareIntent);
		}else {
			// Shown when no activity matched the SMS package string.
			Toast.makeText(context, "暂不支持该类型的分享", Toast.LENGTH_SHORT).show();
		}
	}

	public static void shareToApp(Context context, String packName, String content, int qq_wx, String type, String path)

	{


		Intent shareIntent = new Intent(Intent.ACTION_SEND, null);

		shareIntent.addCategory(Intent.CATEGORY_DEFAULT);

		shareIntent.setType(type);

		PackageManager pManager = context.getPackageManager();

		// Candidates are the activities that accept ACTION_SEND for the caller's MIME type.
		List<ResolveInfo> resInfo = pManager.queryIntentActivities(shareIntent, 0);

		ResolveInfo resolveInfo = null;

		if (resInfo != null && resInfo.size() > 0) {

			// the activity of the given package

			for (ResolveInfo info : resInfo) {

				if (info.activityInfo.packageName.toLowerCase().contains(packName) || info.activityInfo.processName.toLowerCase().contains(packName)) {

					resolveInfo = info;

					break;

				}

			}
			// When qq_wx is 0, an activity from either of two alternative fixed packages, if
			// present, replaces the match from the first loop.
			if (qq_wx == 0) {
				for (ResolveInfo info : resInfo) {
					if (info.activityInfo.packageName.toLowerCase().contains("com.tencent.qqlite") || info.activityInfo.processName.toLowerCase().contains("com.tencent.qqlite") || info.activityInfo.packageName.toLowerCase().contains("com.tencent.tim") || info.activityInfo.processName.toLowerCase().contains("com.tencent.tim")) {
						resolveInfo = info;
						break;
					}
				}
			}

		}

		// With no match, qq_wx 0 picks one fixed store package and any other value the other. The
		// store page opens only when hasNoHandler finds some activity for it.
		if (resolveInfo == null) {

			if (qq_wx == 0) {

				android.widget.Toast.makeText(context, context.getResources().getString(R.string.no_qq), Toast.LENGTH_SHORT).show();
				Intent intent = marketIntent("com.tencent.mobileqq");
				if (!hasNoHandler(context, intent))
					context.startActivity(intent);
			} else {
				android.widget.Toast.makeText(context, context.getResources().getString(R.string.no_weixin), Toast.LENGTH_SHORT).show();
				Intent intent = marketIntent("com.tencent.mm");
				if (!hasNoHandler(context, intent))
					context.startActivity(intent);
			}

			return;

		}

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share));

		if ("image/*".equals(type)) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			File file = new File(path);
			Uri uri;
			// a content URI from Android 7.0 on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
				// No other flags are added later in this method, so setFlags leaves only the read
				// grant.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(file);
			}
			Log.e("TextUir", "getShareApps: " + uri);
			file.setReadable(true);
			if (file.exists() && file.isFile()) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			shareIntent.putExtra("subject", "分享");
		} else {
			shareIntent.putExtra(Intent.EXTRA_TEXT, content);
			System.out.println(resolveInfo.activityInfo.packageName);
			System.out.println(resolveInfo.activityInfo.name);
		}

		// the found activity takes the share
		shareIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

		// The explicitly targeted intent is wrapped in a chooser titled "Select".
		context.startActivity(Intent.createChooser(shareIntent, "Select"));

	}

	//true when no activity can handle the intent
	public static boolean hasNoHandler(Context context,Intent mIntent){
		PackageManager packageManager = context.getPackageManager();
		// A null or empty result counts as having no handler.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mIntent,PackageManager.GET_INTENT_FILTERS);
		if(resolveInfos!=null && resolveInfos.size()>0){
			return false;
		}else{
			return true;
		}
	}


	public static void shareSms(Context context, String content) {

		// "smsto:" with no recipient lets the user choose one, while the sms_body extra prefills
		// the message.
		Uri smsUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		sendIntent.putExtra("sms_body", content);
		context.startActivity(Intent.createChooser(sendIntent, "分享"));

	}

}
