/*
 * Brings the device's sound files in line with a server file list, on a background thread. It
 * fetches the list as JSON using the headers passed to setCallback, then compares it by file name
 * and hash with the list saved in SharedPreferences under SOUNDFILE_BACKUP. Local files that are
 * no longer listed are deleted, and the rest are downloaded while a progress dialog, sized by
 * their total bytes, advances. setCallback must be called before execute, because doInBackground
 * reads the headers and onPostExecute calls the callback. The callback receives false only when a
 * file download throws IOException.
 */
package info.zenberex.fwe.labuesu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 音声ファイルダウンロード処理
 */
public final class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {
    //他クラスのメソッド呼び出し用
    MainActivity activity = null;
    //プログレスバー
    ProgressDialog progressDialog = null;
    //完了通知用コールバック
    private ResultCallback callback;
    //API接続用ヘッダ
    private Map<String, String> headers;

    //コンストラクタ
    public FileDownloadTask(Activity a){
        // The cast means the task only works when it is given a MainActivity; any other Activity
        // throws ClassCastException here.
        activity = (MainActivity)a;
    }

    //ダウンロード開始時の処理
    @Override
    protected void onPreExecute() {
        //ダイアログ表示
        if(progressDialog == null){
            // The dialog is created once and set to horizontal, determinate style, so setMax and
            // incrementProgressBy can later show progress as a byte count.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Now Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();
    }

    //ダウンロード処理
    @Override
    protected Boolean doInBackground(String... params) {
        //API通信結果
        String filelist = "";
        //API通信クラス
        HttpURLConnection filelistcon = null;

        // This private preferences file holds, as JSON, the list of files already downloaded to
        // the device.
        SharedPreferences pref = activity.getSharedPreferences("user_pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor e;
        Gson gson = new Gson();

        //ファイルリスト取得API接続
        try {
            // params[0] is used as a base URL with the path appended directly, so it must end with
            // a slash.
            filelistcon = (HttpURLConnection) new URL(params[0] + "game/manageapi/filelist").openConnection();
            //ヘッダー情報登録
            for (String key : headers.keySet()) {
                filelistcon.addRequestProperty(key, headers.get(key));
            }
            //レスポンス取得
            filelistcon.connect();
            // Any non-200 response, like an IOException, leaves filelist empty, and the task then
            // ends early below.
            int apicode = filelistcon.getResponseCode();
            if (apicode == HttpURLConnection.HTTP_OK) {
                //ファイルリストjson
                filelist = activity.readStream(filelistcon.getInputStream());
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            //API通信切断
            if (filelistcon != null) {
                filelistcon.disconnect();
            }
        }

        //ファイルリスト処理 ※filelist内にはjsonデータが入っている
        if (filelist.length() == 0) {
            // An empty or unreachable list counts as success: nothing is deleted or downloaded.
            Log.d("","ファイルリストが空です");
            return true;
        }

        Log.d("","FileList: " + filelist);

        // 音声ファイルデータリストの型
        Type type = new TypeToken<ArrayList<FileData>>(){}.getType();

        // ファイルリストjsonを音声ファイルデータのリストに変換
        List<FileData> fileDatas = parseFileList(filelist);
        // parseFileList returns null on malformed JSON; this is also treated as success, so local
        // files are left untouched.
        if(fileDatas == null){
            Log.d("","ファイルリストJSON変換エラー");
            return true;
        }

        // 以下1.2.を実行する
        // 1. ダウンロードするファイルデータリストの作成
        // ファイルリストのファイルサイズを合計してダウンロードサイズとする
        int dlSize = 0;
        for (FileData data : fileDatas) {
            // Each size is a decimal string; a non-numeric value throws an uncaught
            // NumberFormatException. For example, sizes "100" and "250" give dlSize 350.
            dlSize += Integer.parseInt(data.size);
        }
        // ダウンロード用にファイルデータリストをコピー
        List<FileData> DlFileDatas = new ArrayList<>(fileDatas);

        // 2.端末内のファイルを削除
        // 端末内の音声ファイルデータの取得
        String savedJson = pref.getString("SOUNDFILE_BACKUP", null);
        // json → List<FileData>変換
        List<FileData> saveFileDatas = gson.fromJson(savedJson, type);
        // Gson returns null when nothing has been saved yet, so on the first run every listed file
        // is downloaded.
        if (saveFileDatas != null) {
            // 2.1.端末内のファイルを一つずつ取得
            Iterator<FileData> iterator = saveFileDatas.iterator();
            while (iterator.hasNext()) {
                FileData savedata = iterator.next();
                boolean delete = true;
                // 2.2.ダウンロード音声データリストを参照し、端末内のファイルリストに含むものがあるか検索
                for (int i = 0; i < DlFileDatas.size(); i++) {
                    FileData dlfiledata = DlFileDatas.get(i);
                    // 2.3.ファイル名とハッシュ値が一致する場合
                    if (savedata.fileName.equals(dlfiledata.fileName) == true && savedata.hash.equals(dlfiledata.hash) == true) {
                        // 2.4.ダウンロード音声データリストから一致する音声データを取り除く
                        DlFileDatas.remove(dlfiledata);
                        // An unchanged file is neither deleted nor fetched again. For example, if
                        // a saved a.mp3 with hash h1 matches a listed a.mp3 with hash h1 of size
                        // 100, then dlSize goes from 350 to 250. If the hash differs, the saved
                        // copy is deleted and the new one is downloaded.
                        dlSize -= Integer.parseInt(dlfiledata.size);
                        delete = false;
                    }
                }
                // 2.5.一致するものがなければ、端末内から音声を削除
                if (delete) {
                    //activityを使用してデータ削除
                    activity.deleteFile(savedata.fileName);
                    // 2.6.保存済みリストから削除したファイルを取り除く
                    iterator.remove();
                }
            }
        }

        //保存済みリストが無ければ生成
        if (saveFileDatas == null) {
            saveFileDatas = new ArrayList<FileData>();
        }

        // 2.7.保存済みリストを保存
        e = pref.edit();
        // The list saved at this point holds only the files that were kept, so if downloads fail
        // later, deleted files are not recorded as present.
        e.putString("SOUNDFILE_BACKUP", gson.toJson(saveFileDatas));
        e.apply();

        // 3.音声をダウンロード
        Log.d("","ダウンロードサイズ： " + dlSize);
        boolean sucsess = true;

        // When every listed file is already present, the saved list already matches the server
        // list, and nothing more is written.
        if (dlSize == 0){
            return sucsess;
        }
        // 3.1.プログレスバーの最大値にダウンロードサイズを設定
        progressDialog.setMax(dlSize);

        //3.2.ダウンロードするファイルの数だけダウンロードAPI接続
        for (FileData filedata : DlFileDatas) {
            //API接続
            try {
                //アドレス
                URL url = new URL(filedata.url);
                String filename = filedata.fileName;

                //ダウンロード
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Unlike the file list request, no extra headers are added to these downloads.
                con.connect();

                int apicode = con.getResponseCode();
                // A non-200 file response is skipped without marking failure; it is left out of the
                // full list saved at the end, so it is fetched next time.
                if (apicode == HttpURLConnection.HTTP_OK) {
                    InputStream input = con.getInputStream();
                    DataInputStream dataInput = new DataInputStream(input);

                    //コンテキストを使用してモード0(PRIVATEのみ)でファイルをオープン
                    FileOutputStream fileOutput = activity.openFileOutput(filename, Activity.MODE_PRIVATE);
                    DataOutputStream dataOut = new DataOutputStream(fileOutput);

                    //読み込みバッファ
                    byte[] buffer = new byte[1024];
                    // Each read takes up to 1024 bytes, and its count is published, so the bar
                    // reaches dlSize when the listed sizes match the bytes actually received.
                    while (true) {
                        int readByte = dataInput.read(buffer);
                        if (readByte == -1) {
                            break;
                        }
                        publishProgress(readByte);
                        dataOut.write(buffer, 0, readByte);
                    }
                    dataInput.close();
                    fileOutput.close();
                    dataInput.close();
                    input.close();

                    // 3.3.ダウンロードしたファイルを保存済みリストに追加して記録
                    saveFileDatas.add(filedata);
                    // The list is saved after each file, so files that finished are still recorded
                    // if a later one fails or the run stops.
                    e.putString("SOUNDFILE_BACKUP", gson.toJson(saveFileDatas));
                    e.apply();
                } else {
                    fileDatas.remove(filedata);
                }

            } catch (IOException ec) {
                // A failure marks the whole run as false but the loop goes on with the remaining
                // files; the failed file is not added to the saved list.
                sucsess = false;
                Log.d("", "ダウンロードエラー: " + filedata.fileName);
                ec.printStackTrace();

            }
        }

        // 4.全て成功した場合は保存済みリストをファイルリストで更新
        if (sucsess) {
            // Only when no download failed is the saved list replaced by the full server list (less
            // the files skipped above), so a failed file is retried on the next run.
            e.putString("SOUNDFILE_BACKUP", gson.toJson(fileDatas));
            e.apply();
        }

        return sucsess;
    }

    // jsonデータをファイルデータクラスに変換
    List<FileData> parseFileList(String filelist) {
        List<FileData> fileDatas;
        Gson gson = new Gson();
        try {
            Type type = new TypeToken<ArrayList<FileData>>(){}.getType();
            // Gson builds the list from a JSON array of FileData objects.
            fileDatas = gson.fromJson(filelist, type);
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException is a subclass of JsonParseException, so this catch handles
            // malformed text and the next catch handles other mapping failures; both give null.
            Log.d("","Json Convert Error: JsonSyntaxException");
            fileDatas = null;
        } catch (JsonParseException e) {
            Log.d("","Json Convert Error: JsonParseException");
            fileDatas = null;
        }
        return fileDatas;
    }

    //ダウンロード中プログレスバー増加処理
    @Override
    protected void onProgressUpdate(Integer... values){
        // values[0] is the byte count from one read in doInBackground.
        progressDialog.incrementProgressBy(values[0]);
    }

    //ダウンロード完了後処理
    @Override
    protected void onPostExecute(Boolean result){
        //ダウンロードダイアログクローズ
        if(progressDialog !=null){
            progressDialog.dismiss();
        }
        // The callback from setCallback must be set by now; a null callback throws here.
        callback.onResult(result);
    }

    //ダウンロード完了通知用コールバック
    public static class ResultCallback{
        /**
         * The default does nothing; callers override onResult to react to the outcome.
         */
        public void onResult(Boolean result){};
    }

    //Callback登録メソッド
    public void setCallback(ResultCallback resultCallback, Map<String, String> extraHeaders){
        // The headers are applied only to the file list request, not to the individual file
        // downloads.
        callback = resultCallback;
        headers = extraHeaders;
    }
}
