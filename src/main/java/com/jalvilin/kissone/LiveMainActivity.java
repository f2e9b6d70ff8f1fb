/*
 * Shows a screen with a transparent navigation bar and a RecyclerView that lists three fixed music
 * modes. The bar's back button closes the screen. Views and the adapter are set up before
 * initData, because initData hands its list to that adapter.
 */
package com.jalvilin.kissone;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvilin.kissone.adapters.MusicModelApdater;
import com.jalvilin.kissone.customViews.customViews.CustomNavigationBar;
import com.jalvilin.kissone.dataModels.MusicModelInfo;

import java.util.ArrayList;

public class LiveMainActivity extends WSBaseActivity {
    private CustomNavigationBar navigationBar;
    private RecyclerView musicModelRv;
    private MusicModelApdater apdater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_main);
        this.initViews();
        this.setAndroidNativeLightStatusBar(false);
        this.initData();
    }

    private void initViews() {
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle("");
       navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleTransparent);
       navigationBar.setLeftImageResIdWithWhite(R.mipmap.navi_back2);
       navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
           @Override
           public void leftButtonClick(View sender) {
               finish();
           }

           @Override
           public void rightButtonClick(View sender) {

           }
       };
       musicModelRv = findViewById(R.id.musicModelRv);
       // Created here, before initData runs, because initData pushes the model list into this
       // adapter.
       apdater = new MusicModelApdater(this);
       musicModelRv.setAdapter(apdater);
    }

    private void initData() {
        // Builds three entries with ids 0, 1 and 2 in display order; iconUrl holds a drawable
        // resource id. Each entry gets a new object because the list stores references, so reusing
        // one object would make all three rows identical.
        ArrayList<MusicModelInfo> models = new ArrayList<>();
        MusicModelInfo model = new MusicModelInfo();
        model.modelId = 0;
        model.name = this.getString(R.string.music_model1);
        model.iconUrl = R.mipmap.bendi_icon;
        models.add(model);
        model = new MusicModelInfo();
        model.modelId = 1;
        model.name = this.getString(R.string.music_model2);
        model.iconUrl = R.mipmap.tingge_icon;
        models.add(model);
        model = new MusicModelInfo();
        model.modelId = 2;
        model.name = this.getString(R.string.music_model3);
        model.iconUrl = R.mipmap.shake_icon;
        models.add(model);
        apdater.updateData(models);
    }
}
