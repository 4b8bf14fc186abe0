/*
 * Lets the user choose the folder where images are saved, through a chain of dialogs, and stores
 * the chosen path in the default shared preferences under PREF_NAME. openDialog offers two fixed
 * folders under external storage plus a free choice. The free choice starts openFreeSelectDialog,
 * which lists the subfolders of one path and reopens itself one level down or up for each pick.
 * Each confirmed choice goes through setFolderPathToPref, which writes the path and then notifies
 * the listener that the last openDialog call left in a static field.
 */
package jp.cyroto.mayviewerlite.free.main.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 保存先を設定するためのaap
 *
 */
public class SettingOfFolderForSavingImageUtil {
    /**
     * Replaced by every openDialog call and read whenever a path is stored, so only the most
     * recently passed listener is notified, even from a browse dialog opened earlier.
     */
    private static ChangeSummaryListener csListener;

    /**
     * Receives the preference key "setting_of_folder_for_saving_image" and a summary made of
     * "現在の保存先:" followed by the stored path.
     */
    public interface ChangeSummaryListener {
        public void changeSummaryOfPreferenceScreen(String preferenceKey,String summaryText);
    }

    public final static String PREF_NAME = "FOLDER_PATH_FOR_SAVING_IMAGE";
    /**
     * Ends with a slash, so every path built from it here is a folder path ending in "/"; it is
     * computed once, when the class loads.
     */
    private final static String ROOT_PATH = Environment.getExternalStorageDirectory().getPath()+"/";

    public final static String DEFAULT_FOLDER_PATH = ROOT_PATH+"MayViewerLite/SaveImg/";

    /**
     * 保存先をセットするダイアログの起起動
     * @param context
     * @param l
     */

    public static void openDialog(final Context context,ChangeSummaryListener l) {
        csListener = l;

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle("保存先のフォルダを選択");

        // The index of the tapped item selects the switch case below: 0 and 1 store fixed paths
        // under ROOT_PATH, and 2 starts browsing at ROOT_PATH.
        String[] items = new String[] { "/MayViewerLite/SaveImg/", "/download/", "これ以外" };
        ad.setItems(items, new DialogInterface.OnClickListener() {
           @Override
            public void onClick(DialogInterface dialog, int which) {
                //保存先を指定
                switch (which) {
                case 0:
                    setFolderPathToPref(context,ROOT_PATH+"MayViewerLite/SaveImg/");
                    break;
                case 1:
                    setFolderPathToPref(context,ROOT_PATH+"download/");
                    break;
                case 2:
                    openFreeSelectDialog(context,ROOT_PATH);
                default:
                    break;
                }

            }
        });
        ad.create().show();
    }

    /*
     * 保存先の設定
     */
    private static void setFolderPathToPref(Context context,String folderPath){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = pref.edit();
        e.putString(SettingOfFolderForSavingImageUtil.PREF_NAME, folderPath);
        // commit writes synchronously, so the value is saved before the listener updates the
        // summary.
        e.commit();

        if(csListener!=null)
        {
            csListener.changeSummaryOfPreferenceScreen("setting_of_folder_for_saving_image","現在の保存先:"+folderPath);
        }
    }
    /**
     * フォルダ(親)を指定する→その直下にあるフォルダ(子)を指定する→最下層に行き着くまで延々と
     *
     * @param context
     * @param parentPath
     */
    private static void openFreeSelectDialog(final Context context,final String parentPath) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(parentPath);

        //parentPath直下のフォルダ&ファイルを列挙
        try {
            File[] files = new File(parentPath).listFiles();
            // listFiles gives null when the path is not a readable directory; an empty array then
            // yields a dialog holding only the two fixed entries.
            if(files == null) files = new File[0];
            final ArrayList<String> pathList = new ArrayList<String>();
            for(File file:files)
            {
                //フォルダだったら"フォルダ名/"という形にして登録
                if(file.isDirectory()){
                    pathList.add(file.getName() + "/");
                }
            }
            // Sorting happens before the two fixed entries are inserted, so they stay at index 0
            // and 1 and folder names start at index 2, which the default branch relies on.
            Collections.sort(pathList);
            pathList.add(0, "このフォルダを保存先にする");
            pathList.add(1, "←一つ前に戻る");
            final String[] items = pathList.toArray(new String[]{});

            ad.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0: // このフォルダを保存先にする
                        setFolderPathToPref(context,parentPath);
                        break;
                    case 1:     //一つ前の画面に戻る
                        // The comparison is on strings, so it matches only the exact ROOT_PATH
                        // form that this class builds.
                        if(parentPath.equals(ROOT_PATH))        //これ以上戻れない場合は諦める
                        {
                            Toast.makeText(context, "これ以上戻れません", Toast.LENGTH_SHORT).show();
                            // The list dialog closes on any tap, so the same level is reopened to
                            // let the user keep choosing.
                            openFreeSelectDialog(context,parentPath);
                        }
                        else {
                            // Example: "/sdcard/a/b/" loses its trailing slash to become
                            // "/sdcard/a/b", then is cut after its last slash, giving
                            // "/sdcard/a/".
                            String grandParentPath = parentPath.substring(0,parentPath.length()-1);
                            grandParentPath = grandParentPath.substring(0,grandParentPath.lastIndexOf("/")+1);
                            openFreeSelectDialog(context,grandParentPath);
                        }
                        break;
                    default:        //このフォルダ内で選択されたフォルダを開く
                        // items[which] already ends in "/", so the child path keeps the
                        // trailing-slash form, e.g. ROOT_PATH + "DCIM/".
                        openFreeSelectDialog(context, parentPath+items[which]);
                        break;
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached even when listing threw, in which case the dialog shows only its title and no
        // items.
        ad.create().show();
    }
}
