/*
 * Downloads one URL, off the UI thread, to the image folder named in shared preferences, then
 * registers the saved file with the gallery and shows a toast. The constructor resolves the folder
 * and creates it if needed. doInBackground streams the body to a file named after the URL path.
 * onPostExecute reports success, noting any folder it created, or reports failure when the result
 * is null.
 */
package jp.cyroto.mayviewerlite.free.support.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import jp.cyroto.mayviewerlite.free.main.preference.SettingOfFolderForSavingImageUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask<String, Integer, File> {
	private Context mContext;
	private String filePath;
	/**
	 * Set only by the constructor and read in onPostExecute to add a note to the success toast.
	 */
	private boolean isCreatedNewFolder = false;

	// コンストラクタ
	public DownloadTask(Context con, String mainFolderName)
	{

		mContext = con;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		filePath = sp.getString("FOLDER_PATH_FOR_SAVING_IMAGE", SettingOfFolderForSavingImageUtil.DEFAULT_FOLDER_PATH);

		// This check and folder creation run on the constructing thread, not in the background.
		if(!DirectoryUtil.isExistFile(filePath)){
			isCreatedNewFolder = true;
			DirectoryUtil.createFolder(filePath);

		}

	}

	// doInBackBround前ui処理
	@Override
	protected void onPreExecute(){
	}

	// ダウンロード処理(最も重い処理)
	@Override
	protected File doInBackground(String... params){
		String url = params[0];
		HttpClient httpclient;
		HttpGet httpget;
		HttpResponse httpresponse;
		URI uri;
		File file = null;
		String filename;
		try {
			uri = new URI(url);

			// The name is the last segment of the URL path with the query excluded: a URL ending
			// in /img/b.jpg?x=1 yields b.jpg.
			filename = new File(uri.getPath()).getName();

			httpclient = new DefaultHttpClient();

			httpget = new HttpGet(uri);
			httpclient.getParams().setParameter("http.connection.timeout", new Integer(15000));
			httpresponse = httpclient.execute(httpget);
			int responsecode = httpresponse.getStatusLine().getStatusCode();
			// Only a 200 writes a file; 404, 408 and every other status leave file null, which
			// onPostExecute reports as failure.
			if (responsecode==200){
				// mkdir creates one missing level, covering a folder removed since construction;
				// if the parent is also gone, the FileOutputStream throws and the result becomes
				// null.
				new File(filePath).mkdir();
				file = new File(filePath, filename);
				InputStream inputstream = httpresponse.getEntity().getContent();
				BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream, 10240);
				BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(new FileOutputStream(file, false), 10240);
				int size;
				byte[] buffer = new byte[10240];
				while (true) {
					size = bufferedinputstream.read(buffer);
					if (-1==size) {break;}
					bufferedoutputstream.write(buffer, 0, size);
				}
				bufferedoutputstream.flush();
				bufferedoutputstream.close();
				bufferedinputstream.close();
			} else if (responsecode==404){
				file = null;
			} else if (responsecode==408){
				file = null;
			}
			httpclient.getConnectionManager().shutdown();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			file = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		return file;
	}

	@Override
	protected void onPostExecute(File file){
		// Runs on the UI thread, so the gallery insert and the toast happen there.
		if(file!=null){
			// ギャラリに登録
			HttpUtil.setGallery(mContext, file);
			// 通知
			String mesStr = "保存しました\nファイル名[" + file.getName() + "]\nフォルダ[" + filePath+ "]";

			if(isCreatedNewFolder){
				mesStr += "\n※保存先フォルダが見つからなかったので新しく作成しました";
			}

			Toast.makeText(mContext, mesStr, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(mContext, "保存に失敗しました\nもう一度試してみてください\n※USB接続でマウント中は保存できません", Toast.LENGTH_LONG).show();
		}

	}
}
