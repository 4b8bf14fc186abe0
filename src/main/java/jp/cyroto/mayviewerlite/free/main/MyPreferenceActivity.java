/*
 * Sets up the app's settings screen from the preference_activity XML and adds behaviour to several
 * entries. Three count fields accept only digits, and the password and email fields stay on one
 * line. Two checkboxes work as delete buttons for cached image folders on external storage. Each
 * runs the deletion on a worker thread and posts the box's checked state back through a Handler as
 * a busy indicator. The folder entry opens a chooser dialog that reports the chosen path back
 * through changeSummaryOfPreferenceScreen. Clearing the tab checkbox asks for confirmation, then
 * resets the onTab flag of every stored thread row.
 */
package jp.cyroto.mayviewerlite.free.main;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;

import jp.cyroto.mayviewerlite.free.R;
import jp.cyroto.mayviewerlite.free.main.preference.SettingOfFolderForSavingImageUtil;
import jp.cyroto.mayviewerlite.free.support.DatabaseHelper;
import jp.cyroto.mayviewerlite.free.support.utils.SDcardUtil;
import jp.cyroto.mayviewerlite.free.support.utils.VersionCodeGetter;

public class MyPreferenceActivity extends PreferenceActivity
		implements SettingOfFolderForSavingImageUtil.ChangeSummaryListener{

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_activity);
      	// findPreference returns null for a key absent from the XML, so each key here must exist
      	// in preference_activity or the chained getEditText call throws.
      	EditTextPreference etp_tate = (EditTextPreference)findPreference("catalog_horizontal_num_tate");
      	EditText et_tate = etp_tate.getEditText();
      	et_tate.setInputType(InputType.TYPE_CLASS_NUMBER);

      	EditTextPreference etp_yoko = (EditTextPreference)findPreference("catalog_horizontal_num_yoko");
      	EditText et_yoko = etp_yoko.getEditText();
      	et_yoko.setInputType(InputType.TYPE_CLASS_NUMBER);

      	EditTextPreference etp_text = (EditTextPreference)findPreference("catalog_num_text");
      	EditText et_text = etp_text.getEditText();
      	et_text.setInputType(InputType.TYPE_CLASS_NUMBER);

      	EditTextPreference etp_password = (EditTextPreference)findPreference("default_password");
      	EditText et_password = etp_password.getEditText();
      	et_password.setSingleLine(true);

      	EditTextPreference etp_email = (EditTextPreference)findPreference("default_email_text");
      	EditText et_email = etp_email.getEditText();
      	et_email.setSingleLine(true);

      	final String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath()
      			+"/MayViewerLite/Catalog/";
      	final CheckBoxPreference cbp = (CheckBoxPreference)findPreference("delete_cash_image");
      	// Created on the UI thread, so runnables posted to it run there while the worker thread
      	// does the file deletion.
      	final Handler handler = new Handler();

      	cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The box is checked before deleteFolder starts and unchecked after it returns, so
				// it shows ticked only while the folder is being removed.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								cbp.setChecked(true);
							}
						});

						SDcardUtil.deleteFolder(new File(SD_FILEPATH));

						handler.post(new Runnable() {
							@Override
							public void run() {
								cbp.setChecked(false);
							}
						});
					}
				});
				th.start();
				// Returning false discards the user's own toggle, so the value changes only
				// through the two posted setChecked calls and ends unchecked.
				return false;

			}
		});

      	final String SD_FILEPATH_H = Environment.getExternalStorageDirectory().getPath()
      			+"/MayViewerLite/ForHistory/";
      	final CheckBoxPreference cbp_H = (CheckBoxPreference)findPreference("delete_history_cash_image");
      	final Handler handler_H = new Handler();
      	// Same pattern as the catalog cache above, applied to the ForHistory folder with its own
      	// handler.
      	cbp_H.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						handler_H.post(new Runnable() {
							@Override
							public void run() {
								cbp_H.setChecked(true);
							}
						});

						SDcardUtil.deleteFolder(new File(SD_FILEPATH_H));

						handler_H.post(new Runnable() {
							@Override
							public void run() {
								cbp_H.setChecked(false);
							}
						});
					}
				});
				th.start();
				return false;

			}
		});


      	// フォルダパス設定
      	final PreferenceScreen settingOfFolderForSavingImagePs =
      			(PreferenceScreen)findPreference("setting_of_folder_for_saving_image");
      	settingOfFolderForSavingImagePs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The activity is passed both as the dialog's context and as the listener that
				// receives the chosen path.
				SettingOfFolderForSavingImageUtil.openDialog(MyPreferenceActivity.this, MyPreferenceActivity.this);
				return true;
			}
      	});	// フォルダパス設定 --- end

      	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      	// Falls back to DEFAULT_FOLDER_PATH when no path has been saved under
      	// FOLDER_PATH_FOR_SAVING_IMAGE yet.
      	settingOfFolderForSavingImagePs.setSummary("現在の保存先:"+pref.getString(
      			"FOLDER_PATH_FOR_SAVING_IMAGE", SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH));

      	//--------------------------------------------------------------------//

      	// 履歴のタブ式処理について
      	final CheckBoxPreference usetab_cbp = (CheckBoxPreference)findPreference("use_like_tab_system");
      	final DatabaseHelper helper = new DatabaseHelper(this, VersionCodeGetter.getVersionCode(this));

      	usetab_cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// newValue is the proposed checked state: turning on is applied at once, while
				// turning off waits for the dialog's answer.
				boolean check = Boolean.parseBoolean(newValue.toString());
				if( check ){
					usetab_cbp.setChecked(true);

				}else{
					AlertDialog.Builder ab = new AlertDialog.Builder(MyPreferenceActivity.this);
					ab.setMessage("今開いている全てのタブを閉じてもよろしいですか？");
					ab.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = helper.getReadableDatabase();
							ContentValues cv = new ContentValues();
							cv.put("onTab", 0);
							// A null where clause updates every row, so every thread in
							// TemporalThreadData is marked as not open on a tab.
							db.update("TemporalThreadData", cv, null, null);
							db.close();
							// The box is unchecked only after the rows are cleared; the negative
							// button leaves it checked and the data untouched.
							usetab_cbp.setChecked(false);
						}
					});
					ab.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					ab.create().show();
				}


				// Always false, so a click never changes the stored value by itself; only the
				// explicit setChecked calls above do.
				return false;
			}
		});
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

	@Override
	public void changeSummaryOfPreferenceScreen(String prefKey, String folderPath) {
		// Callback for the folder dialog: prefKey must name a PreferenceScreen in this hierarchy,
		// or the cast or setSummary call fails.
		PreferenceScreen prefScreen = (PreferenceScreen)findPreference(prefKey);
		prefScreen.setSummary(folderPath);
	}
}
