/*
 * Searches songs by keyword, shows results a page at a time with pull-to-refresh and load-more,
 * and downloads the song the user picks before returning it to the caller. Search, refresh and
 * load-more all go through loadDataAtIndex, which sends the keyword and page number through
 * ApiArcoMusic. searchRequests numbers each request so only the newest reply reaches
 * searchMusicResponseWithData, which rebuilds or extends items. Picking a row asks for the song's
 * URL, downloads it into the app's files directory and stores the local path on the Song. It then
 * finishes with RESULT_OK and the Song as the "song" extra.
 */
package com.jalvilin.kissone;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.jalvilin.kissone.ArcoMusic.ApiArcoMusic;
import com.jalvilin.kissone.adapters.MusicListAdapter;
import com.jalvilin.kissone.apis.ResponseData;
import com.jalvilin.kissone.customViews.customViews.LoadMoreView;
import com.jalvilin.kissone.customViews.customViews.SearchBar;
import com.jalvilin.kissone.customViews.layouts.MySwipeRefreshLayout;
import com.jalvilin.kissone.dataModels.Song;
import com.jalvilin.kissone.enums.LoadMoreStatus;
import com.jalvilin.kissone.interfaces.CellSelectedListener;
import com.jalvilin.kissone.interfaces.HttpRequestListener;
import com.jalvilin.kissone.tools.MainHandler;
import com.jalvilin.matetpms.tools.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SearchMusicActivity extends WSBaseActivity implements CellSelectedListener {

    //跳转到此页面的requestCode
    public final static int kREQUEST_CODE = 101;

    private MusicListAdapter adapter;
    private RecyclerView recyclerView;
    private LoadMoreView loadMoreView;
    private MySwipeRefreshLayout refreshLayout;
    /**
     * Results gathered across pages; null until the first reply with data.
     */
    List<Song> items;
    private ApiArcoMusic apiMusic;
    private Song selectedSong;
    /**
     * Keyword of the current search; refresh and load-more reuse it.
     */
    private String key;
    /**
     * Last page whose songs were received; load-more asks for the next one.
     */
    private int currentPage;
    /**
     * Counts the search requests sent; only the reply to the latest one is shown.
     */
    private int searchRequests;
    private final static String token = "YOUR_API_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_music);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        initViews();
        // Read and write storage access is requested at start with request code 100.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    private void initViews() {
        SearchBar searchBar = findViewById(R.id.search_bar);
        searchBar.searchBarListener = new SearchBar.OnSearchBarListener() {
            @Override
            public void searchWithText(String key) {
                searchWithTexts(key);
            }

            @Override
            public void cancelButtonClick(View view) {
                finish();
            }
        };

        //下拉刷新，加载更多
        refreshLayout = findViewById(R.id.swipeRefrensh);
        // 10 is also the page size that searchMusicResponseWithData treats as a full page.
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SearchMusicActivity.this.onRefresh();
                Log.d("onRefresh", "onRefresh");
            }
        });
        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                Log.d("onLoad", "onLoad");
                SearchMusicActivity.this.onLoadMore();
            }
        });

        recyclerView = findViewById(R.id.recycle_view);
        loadMoreView = new LoadMoreView(SearchMusicActivity.this);
        adapter = new MusicListAdapter(this);
        // The load-more view is the adapter's footer; its status shows loading, normal or end.
        adapter.addFooterView(loadMoreView);
        adapter.setCellSelectedListener(this);
        recyclerView.setAdapter(adapter);
    }

    public void onRefresh() {
        loadDataAtIndex(1);
    }

    public void onLoadMore() {
        // Example: with currentPage 2 this asks for page 3, and currentPage becomes 3 only when
        // that reply has data.
        loadMoreView.setStatus(LoadMoreStatus.LoadMoreStatusLoading.getCode());
        loadDataAtIndex(currentPage + 1);
    }

    private void resetLoading() {
        // Stops all three indicators: the loading view, the refresh spinner and the load-more
        // state.
        hideLoading();

        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    public void searchWithTexts(String key) {
        // The API client is created on the first search and reused; key is set only here, after
        // the client exists, so any load with a non-empty key has a client.
        if (apiMusic == null) {
            apiMusic = new ApiArcoMusic(this);
        }
        this.key = key;
        showLoading(getResources().getString(R.string.Loading));
        loadDataAtIndex(1);
    }

    private void loadDataAtIndex(int index) {
        // A refresh or load-more before any search, or with an empty keyword, only stops the
        // indicators.
        if (StringUtils.isEmpty(key)) {
            resetLoading();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("name", key);
        params.put("page", String.valueOf(index));
        // The page is recorded when its songs come back, so a failed request does not skip it. A
        // reply to a request that a later refresh, search or load-more replaced is dropped.
        final int request = ++searchRequests;

        final SearchMusicActivity weakSelf = this;
        apiMusic.search(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Example: a search sends request 1 and a quick refresh sends request 2; reply 1
                // then fails this test and is dropped without resetting the indicators, which
                // reply 2 does instead.
                if (request == weakSelf.searchRequests) {
                    weakSelf.searchMusicResponseWithData(responseData, index);
                }
            }
        });
    }

    public void searchMusicResponseWithData(ResponseData responseData, int page) {
        // Indicators stop first, so a null reply or null data still ends the spinners while
        // currentPage and items stay as they were.
        resetLoading();

        if (responseData == null || ((List<Song>) responseData.data) == null) {
            return;
        }
        currentPage = page;

        List<Song> list = (List<Song>) responseData.data;
        if (items == null) {
            items = new ArrayList<>();
        }
        // Page 1 replaces the list; any later page appends to it.
        if (currentPage == 1) {
            items.clear();
        }

        items.addAll(list);
        // Fewer than 10 songs marks the end: 7 songs shows the end state, 10 keeps load-more open,
        // and a last page of exactly 10 needs one more, empty, load to reach the end.
        if (list.size() < 10) {
            loadMoreView.setStatus(LoadMoreStatus.LoadMoreStatusEnd.getCode());
        } else {
            loadMoreView.setStatus(LoadMoreStatus.LoadMoreStatusNormal.getCode());
        }

        adapter.updateList(items);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (apiMusic != null) {
            apiMusic.cancelAll();
        }
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // index refers to items, the list last handed to the adapter.
        selectedSong = items.get(index);
        showLoading(getResources().getString(R.string.Please_waitting));

        Map<String, String> params = new HashMap<>();
        params.put("id", selectedSong.songId);
        final SearchMusicActivity weakSelf = this;
        apiMusic.getURL(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                weakSelf.detailMusicResponse(responseData);
            }
        });
    }

    public void detailMusicResponse(ResponseData responseData) {
        // A null reply only hides the loading view; otherwise the data is taken as the song's
        // download URL.
        if (responseData == null) {
            hideLoading();
            return;
        }
        String url = (String) responseData.data;
        startDownloadWithUrl(url);
    }

    public void updateProgress(float percent) {
        // percent is taken as a fraction: 0.256 gives "25.6", which is then wrapped after the
        // Downloading label.
        String progress = String.format("%.1f", percent * 100);
        progress = String.format("%s(%s)", getResources().getString(R.string.Downloading), progress);
    }

    //获取歌时长
    public long getAudioFileVoiceTime(String filePath) throws IllegalStateException, IOException, SecurityException, IllegalArgumentException {
        // Returns the duration in milliseconds from MediaPlayer, or 0 for a null or empty path.
        if (filePath == null || filePath.isEmpty()) {
            return 0;
        }

        MediaPlayer mp = new MediaPlayer();
        long du = 0;
        // An IOException while loading leaves the result at 0; the player is then stopped, reset
        // and released before returning.
        try {
            mp.setDataSource(filePath);
            mp.prepare();
            du = mp.getDuration();
        } catch (IOException e) {
        }
        mp.stop();
        mp.reset();
        mp.release();
        return du;

    }

    public void downloadCompleted() {
        delayFinished();
    }

    private void delayFinished() {
        hideLoading();
        Intent intent = getIntent();
        // selectedSong carries the local path set in startDownloadWithUrl, and the caller receives
        // it in its own launching intent.
        intent.putExtra("song", selectedSong);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void downloadFailed() {
        hideLoading();
    }

    @Override
    public boolean deleteFile(String path){
        File file = new File(path);
        if(file.isFile() && file.exists()){
           return file.delete();
        }
        return false;
    }

    public void downloadError(String error) {
        downloadFailed();
    }

    private String getDownloadPath() {
        // The app's own files directory (the current user's data directory).
        String relativePath = getFilesDir().getAbsolutePath() + "/";
        File file = new File(relativePath);
        // mkdir creates only the last level of the path.
        if (!file.exists()) {
            file.mkdir();
        }

        return relativePath;
    }

    private String getSDCardPath() {
        // Builds a Music folder under external storage, creating any missing parents with mkdirs.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        return path;
    }

    private void startDownloadWithUrl(String url) {
        // The file name is the singer, a dash, the song name and the URL's extension, e.g.
        // "A-B.mp3" for a URL ending in .mp3.
        String extension  = MimeTypeMap.getFileExtensionFromUrl(url);
        File downloadDir = new File(getDownloadPath());
        String file = new File(downloadDir, selectedSong.singer + "-" + selectedSong.name + "." + extension).getAbsolutePath();
        File downloadFile = new File(file);
        try {
            // Both paths are made canonical so ".." segments and links are resolved; a name that
            // resolves outside the download directory is refused through downloadError, as is an
            // IOException during that check.
            String basePath = downloadDir.getCanonicalPath() + File.separator;
            if (!downloadFile.getCanonicalPath().startsWith(basePath)) {
                downloadError(file);
                return;
            }
        } catch (IOException e) {
            downloadError(e.getMessage());
            return;
        }
        // The path is stored before downloading so delayFinished can return it with the song.
        selectedSong.path = file;
        OkHttpDownloader downloader = new OkHttpDownloader();
        // Each downloader callback is reposted through MainHandler before it calls the activity;
        // success finishes the page with the result, while failure only hides loading.
        downloader.download(url, downloadFile, new OkHttpDownloader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess(File file) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadCompleted();
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        downloadError(err);
                    }
                });
            }
        }, false);
    }
}
