/*
 * Two-tab chart screen. Tapping the temperature or humidity label recolours the labels, swaps
 * which underline is visible, and moves a ViewPager2 to page 0 or 1. The pages come from
 * ChartFragmentStateAdapter. The back icon closes the screen.
 */
package com.privavio.lt.thermometer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.fragment.ChartFragmentStateAdapter;

public class DataCurvesActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CC_DataCurvesActivity";

    private ViewPager2 viewPager2;
    
    private TextView tvHumidity,tvTemperature;
    private View underLineHumidity,underLineTemperature;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the window flags are in place before the layout is
        // attached.
        adjustStatusBar();
        setContentView(R.layout.activity_data_curves);
        initView();
        initViewPager2();
    }

    private void initViewPager2(){
        ChartFragmentStateAdapter chartFragmentStateAdapter = new ChartFragmentStateAdapter(this);
        viewPager2.setAdapter(chartFragmentStateAdapter);
        // Swiping is turned off, so pages change only through the tab labels. This keeps the
        // underline and text colours in step with the page shown.
        viewPager2.setUserInputEnabled(false);
    }
    
    private void adjustStatusBar(){
        // Drops the translucent status bar for a solid white one. The light-status-bar flag keeps
        // its icons dark so they stay visible on white.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
    }
    
    private void initView(){

        underLineHumidity = findViewById(R.id.underLineHumidity);
        tvHumidity = findViewById(R.id.tvHumidity);
        tvHumidity.setOnClickListener(this);

        underLineTemperature = findViewById(R.id.underLineTemperature);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvTemperature.setOnClickListener(this);
        
        viewPager2 = findViewById(R.id.viewPager2);
        
        findViewById(R.id.ivBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The humidity tab maps to showFragment(false) and the temperature tab to
        // showFragment(true).
        if (id == R.id.tvHumidity) {
            showFragment(false);
        } else if(id == R.id.tvTemperature){
            showFragment(true);
        } else if(id == R.id.ivBack){
            finish();
        }
    }
    
    /**
     * Each branch sets both labels and both underlines, not just the selected one, so the previous
     * selection is cleared. true selects page 0 and false selects page 1.
     */
    private void showFragment(boolean isTemperature){
        if (isTemperature) {
            tvTemperature.setTextColor(ContextCompat.getColor(this, R.color.black));
            tvHumidity.setTextColor(ContextCompat.getColor(this, R.color.text_color_gray));
            underLineTemperature.setVisibility(View.VISIBLE);
            underLineHumidity.setVisibility(View.INVISIBLE);
            viewPager2.setCurrentItem(0);
        } else {
            tvTemperature.setTextColor(ContextCompat.getColor(this, R.color.text_color_gray));
            tvHumidity.setTextColor(ContextCompat.getColor(this, R.color.black));
            underLineTemperature.setVisibility(View.INVISIBLE);
            underLineHumidity.setVisibility(View.VISIBLE);
            viewPager2.setCurrentItem(1);
        }
    }
    
    
    
}
