/*
 * Turns app icons into Base64 PNG text and back, and builds AppItem entries from resolved
 * activities. The two launch methods first try to start a package's launch intent. If that throws,
 * they copy an APK bundled in the assets, named after the package, into app or public storage.
 * They then open the system package installer on that file. A content URI from the FileProvider is
 * used on Android 7.0 and later, and a plain file URI before that.
 */
package app.install;

import a.i.taiwantable.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import model.AppItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppInstaller {
	/**
	 * Reverses drawableToBase64: decodes the Base64 text to bytes, then decodes those bytes as a
	 * bitmap. It is static synchronized, so it shares the class lock with drawableToBase64.
	 */
	public static synchronized Drawable decodeDrawable(String encoded)
    {
        byte[] decodedBytes = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        if(decodedBytes != null)
        {
        	Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
                    decodedBytes.length);
            return new BitmapDrawable(bitmap);
        } else {
        	return null;
        }
    }
	
	/**
	 * Reads the package name, icon and label from the resolved activity, and stores the icon as
	 * Base64 PNG text via drawableToBase64. The first AppItem argument is always an empty string.
	 */
	public static AppItem createAppEntry(Context context, ResolveInfo info) {
		String packageName = info.activityInfo.packageName;
		Drawable icon = info.activityInfo.loadIcon(context.getPackageManager());
		String iconString = drawableToBase64(icon);
		String title = String.valueOf(info.activityInfo.applicationInfo.loadLabel(context.getPackageManager()));
		return new AppItem("", packageName, iconString, title);
	}
	
	/**
	 * Draws the drawable at its intrinsic size into a new bitmap. ARGB_8888 is used when the
	 * drawable is not opaque, so alpha is kept; opaque drawables use the 2-byte-per-pixel RGB_565.
	 * Null input gives null.
	 */
	public static synchronized String drawableToBase64(Drawable drawable) {
		if(drawable != null) {
			Bitmap bitmap = Bitmap.createBitmap(
					   drawable.getIntrinsicWidth(),
					   drawable.getIntrinsicHeight(),
					   drawable.getOpacity() != PixelFormat.OPAQUE
					       ? Bitmap.Config.ARGB_8888
					       : Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(bitmap);
			// A drawable draws into its bounds, so setting them to the intrinsic size makes it
			// fill the whole bitmap.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);

			// The initial capacity is the raw ARGB size, for example 48x48x4 = 9216 bytes for a
			// 48-pixel icon. The stream still grows if the PNG is larger.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight() * 4);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] b = byteArrayOutputStream.toByteArray();
			return Base64.encodeToString(b, Base64.DEFAULT);
		} else {
			return null;
		}
	}

    /**
     * Always returns the same fixed string.
     */
    public static String getPlaceholderAddress() {
        return "AA:BB:CC:DD:EE:FF";
    }

	/**
	 * Returns true if the package was launched or the installer was started, and false if copying
	 * or starting the installer failed.
	 */
	public static boolean launchOrInstall(Activity context, String packageName){
		try {//检测是否安装game已存在
			  Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			  context.startActivity(launchIntent);
			  return true;
		} catch (Exception e) {
		}

		Toast.makeText(context, context.getString(R.string.msg_no_install_app), Toast.LENGTH_SHORT).show();
		AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
		try {//複製game APK檔到手機
			in = assetManager.open(packageName+".apk");
			out = new FileOutputStream(context.getObbDir()+"/"+packageName+".apk");
			byte[] buffer = new byte[1024];
		    int read;
		    // Copies in 1024-byte chunks until read returns -1 at end of stream.
		    while((read = in.read(buffer)) != -1){
		  	  out.write(buffer,0,read);
		    }
		    // The streams are flushed and closed before the intent is built, so the installer
		    // reads a fully written file.
		    in.close();
		    out.flush();
		    out.close();
		    File toInstall = new File(context.getObbDir()+"/"+packageName+".apk");
		    
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // From API 24, file URIs passed in an intent throw FileUriExposedException. Instead, a
		    // content URI is used with a read grant. getUriForFile throws if the file lies outside
		    // the paths set up for this authority.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//適應android 7.0行動裝置
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    Uri apkURI =
			     FileProvider.getUriForFile(
			         context,
			         "a.i.taiwantable.fileprovider", toInstall);
			    intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
		    }else{
		    	intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    }
		    context.startActivity(intent);
            return true;
		} catch(Exception e) {
		    try {
		        if (in != null) in.close();
		        if (out != null) out.close();
		    } catch (IOException ignored) {
		    }
		    return false;
		}
	}

    /**
     * Works like launchOrInstall but takes any Context, shows a fixed "Wait..." toast, and writes
     * the APK to the public Downloads directory. NEW_TASK is set on both install branches, which a
     * non-Activity context needs to start the installer.
     */
    public static boolean launchOrDownload(Context context, String packageName) {
        try {//檢測是否安裝game已存在
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(launchIntent);
            return true;
        } catch (Exception e) {
        }

        Toast.makeText(context, "Wait...", Toast.LENGTH_SHORT).show();
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {//複製game APK檔到手機
            in = assetManager.open(packageName+".apk");
            out = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+packageName+".apk");
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer,0,read);
            }
            in.close();
            out.flush();
            out.close();
            File toInstall = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+packageName+".apk");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//適應android 7.0行動裝置
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri apkURI =
                        FileProvider.getUriForFile(
                                context,
                                "a.i.taiwantable.fileprovider", toInstall);
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
            }else{
                intent.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch(Exception e) {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }
}
