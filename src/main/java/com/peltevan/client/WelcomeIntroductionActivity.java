/*
 * Runs a full-screen, swipeable introduction of four feature pages followed by a final view, then
 * hands off to RoleSelectorActivity. onCreate builds the pages in InitView, and SetEvent then puts
 * them into the ViewPager in order, so InitView must run first. After setup, the page-change
 * listener drives the screen: it restyles the dots and arrows through SetTitleStyle, records
 * currIndex, and switches the pager background while leaving page 3. CrossfadePageTransformer
 * moves and fades each page's parts during a swipe. Reaching the final view, or tapping the start
 * button, finishes this activity and opens the role choice, while currIndex also decides what Back
 * does.
 */
package com.peltevan.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.YOzPagerAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class WelcomeIntroductionActivity extends AppCompatActivity {

    private ViewPager view_pager;
    /**
     * Indicator dots for pages 0 to 3; the final view has no dot, so position 4 whitens none.
     */
    private ImageView img_point01, img_point02, img_point03, img_point04;
    private View view_welcom01, view_welcom02, view_welcom03, view_welcom04, view_welcome_final;
    private ImageView img_page01_bg, img_page02_bg, img_page03_bg, img_page04_bg;
    private ImageView img_symbol01, img_symbol02, img_symbol03, img_symbol04;
    private TextView txt_desc01, txt_desc02, txt_desc03, txt_desc04;
    private TextView txt_title01, txt_title02, txt_title03, txt_title04;
    private Button btn_start;
    /**
     * Arrows on the first three pages that jump to the next page; page 3 shows btn_start instead,
     * and SetTitleStyle keeps only the current page's arrow visible.
     */
    private ImageView img_next_page01, img_next_page02, img_next_page03;
    /**
     * One animation instance, loaded once and replayed on whichever arrow becomes current.
     */
    private Animation animShifLeft;

    /**
     * The order in this list fixes the pager positions 0 to 4 that every index check in this class
     * relies on.
     */
    private List<View> views;
    /**
     * Last selected page; starts at 0 and is updated only after SetTitleStyle has read it as the
     * page being left.
     */
    private int currIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_introduction);

        //設定全螢幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // InitView fills the fields that SetEvent reads, so these two calls must stay in this
        // order.
        InitView();
        SetEvent();

        // Get tracker.
        Tracker t = ((Application) getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName(getString(R.string.app_introduction_page));
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause below so the statistics service sees each period the
        // screen is in front.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * ViewPager放置所有的view
     */
    private void SetEvent() {
        views = new ArrayList<View>();
        //添加要滑动的视图
        views.add(view_welcom01);
        views.add(view_welcom02);
        views.add(view_welcom03);
        views.add(view_welcom04);
        views.add(view_welcome_final);

        //view的适配器
        PagerAdapter mPagerAdapter = new YOzPagerAdapter(views);

        view_pager.setAdapter(mPagerAdapter);
        view_pager.setCurrentItem(0);

        // The true flag reverses the drawing order among pages, which matters here because the
        // transformer pins overlapping pages in the same place.
        view_pager.setPageTransformer(true, new CrossfadePageTransformer());
        view_pager.setOnPageChangeListener(new YOzOnPageChangeListener());

        // Each arrow only moves the pager; the onPageSelected call that follows does all the
        // restyling.
        img_next_page01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_pager.setCurrentItem(1);
            }
        });

        img_next_page02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_pager.setCurrentItem(2);
            }
        });

        img_next_page03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_pager.setCurrentItem(3);
            }
        });

        // The start button ends the tutorial directly, without paging to the final view.
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EndTutorial();
            }
        });
    }

    /**
     * Called from onPageSelected before currIndex changes, so currIndex still names the page being
     * left: its dot is grayed first, then the new page's dot is whitened and its arrow replayed.
     * Example: swiping from 1 to 2 grays img_point02, whitens img_point03 and leaves only
     * img_next_page03 visible.
     */
    private void SetTitleStyle(int position) {
        // Position 4 is the final view, so swiping onto it ends the tutorial. The method keeps
        // running: it grays the previous page's dot, and no branch below matches 4.
        if (position == 4)
            EndTutorial();
        //設定上一個小圓點的狀態
        if (currIndex == 0) {
            img_point01.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_black_gray));
        } else if (currIndex == 1) {
            img_point02.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_black_gray));
        } else if (currIndex == 2) {
            img_point03.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_black_gray));
        } else if (currIndex == 3) {
            img_point04.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_black_gray));
        }
        //設定現在的小圓點的狀態
        if (position == 0) {
            img_point01.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_white));
            img_next_page01.startAnimation(animShifLeft);
            img_next_page01.setVisibility(View.VISIBLE);
            img_next_page02.setVisibility(View.INVISIBLE);
            img_next_page03.setVisibility(View.INVISIBLE);
            btn_start.setVisibility(View.INVISIBLE);
        } else if (position == 1) {
            img_point02.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_white));
            img_next_page02.startAnimation(animShifLeft);
            img_next_page02.setVisibility(View.VISIBLE);
            img_next_page01.setVisibility(View.INVISIBLE);
            img_next_page03.setVisibility(View.INVISIBLE);
            btn_start.setVisibility(View.INVISIBLE);
        } else if (position == 2) {
            img_next_page03.startAnimation(animShifLeft);
            img_next_page03.setVisibility(View.VISIBLE);
            img_next_page01.setVisibility(View.INVISIBLE);
            img_next_page02.setVisibility(View.INVISIBLE);
            img_point03.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_white));
            btn_start.setVisibility(View.INVISIBLE);
        } else if (position == 3) {
            img_point04.setImageDrawable(getResources().getDrawable(R.drawable.circle_bg_white));

            // Each time page 3 is selected, the start button fades in after a 250 ms delay and
            // over 1500 ms.
            Animation alphaAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            alphaAnimation.setStartOffset(250);
            alphaAnimation.setDuration(1500);
            btn_start.startAnimation(alphaAnimation);
            btn_start.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes the introduction so Back from the role choice does not return to it.
     */
    private void EndTutorial() {
        //結束該頁面切換到主要頁面
        finish();
        // Sets the fade transition for the finish and start pair issued in this method.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        startActivity(new Intent(this,
                RoleSelectorActivity.class));
    }

    /**
     * Inflates the four feature pages from one shared layout and gives each its own background,
     * symbol, title and text, so the pages differ only in these resources. The final view uses its
     * own layout and gets nothing set here.
     */
    private void InitView() {
        img_point01 = (ImageView) findViewById(R.id.img_point01);
        img_point02 = (ImageView) findViewById(R.id.img_point02);
        img_point03 = (ImageView) findViewById(R.id.img_point03);
        img_point04 = (ImageView) findViewById(R.id.img_point04);

        view_pager = (ViewPager) findViewById(R.id.view_pager);

        // Inflated with no parent; the pager adapter receives these through views in SetEvent.
        view_welcom01 = getLayoutInflater().inflate(R.layout.view_welcome_page, null);
        view_welcom02 = getLayoutInflater().inflate(R.layout.view_welcome_page, null);
        view_welcom03 = getLayoutInflater().inflate(R.layout.view_welcome_page, null);
        view_welcom04 = getLayoutInflater().inflate(R.layout.view_welcome_page, null);
        view_welcome_final = getLayoutInflater().inflate(R.layout.view_welcome_final, null);

        img_page01_bg = (ImageView) view_welcom01.findViewById(R.id.img_page_bg);
        img_page02_bg = (ImageView) view_welcom02.findViewById(R.id.img_page_bg);
        img_page03_bg = (ImageView) view_welcom03.findViewById(R.id.img_page_bg);
        img_page04_bg = (ImageView) view_welcom04.findViewById(R.id.img_page_bg);

        img_page01_bg.setImageDrawable(getResources().getDrawable(R.drawable.bg_welcome_01));
        img_page02_bg.setImageDrawable(getResources().getDrawable(R.drawable.bg_welcome_02));
        img_page03_bg.setImageDrawable(getResources().getDrawable(R.drawable.bg_welcome_03));
        img_page04_bg.setImageDrawable(getResources().getDrawable(R.drawable.bg_welcome_04));

        img_symbol01 = (ImageView) view_welcom01.findViewById(R.id.img_symbol);
        img_symbol02 = (ImageView) view_welcom02.findViewById(R.id.img_symbol);
        img_symbol03 = (ImageView) view_welcom03.findViewById(R.id.img_symbol);
        img_symbol04 = (ImageView) view_welcom04.findViewById(R.id.img_symbol);

        img_symbol01.setImageDrawable(getResources().getDrawable(R.drawable.icon_welcome_ship));
        img_symbol02.setImageDrawable(getResources().getDrawable(R.drawable.icon_welcome_chat));
        img_symbol03.setImageDrawable(getResources().getDrawable(R.drawable.icon_welcome_diamond));
        img_symbol04.setImageDrawable(getResources().getDrawable(R.drawable.icon_welcome_message));

        img_next_page01 = (ImageView) view_welcom01.findViewById(R.id.img_next_page);
        img_next_page02 = (ImageView) view_welcom02.findViewById(R.id.img_next_page);
        img_next_page03 = (ImageView) view_welcom03.findViewById(R.id.img_next_page);
        // The start button is looked up only on the fourth page, and that page's arrow is never
        // fetched.
        btn_start = (Button) view_welcom04.findViewById(R.id.btn_start);

        // These visibilities match page 0 being shown before any page-change callback runs.
        img_next_page01.setVisibility(View.VISIBLE);
        img_next_page02.setVisibility(View.INVISIBLE);
        img_next_page03.setVisibility(View.INVISIBLE);
        btn_start.setVisibility(View.VISIBLE);

        txt_title01 = (TextView) view_welcom01.findViewById(R.id.txt_title);
        txt_title02 = (TextView) view_welcom02.findViewById(R.id.txt_title);
        txt_title03 = (TextView) view_welcom03.findViewById(R.id.txt_title);
        txt_title04 = (TextView) view_welcom04.findViewById(R.id.txt_title);

        txt_title01.setText(R.string.search);
        txt_title02.setText(R.string.live_chat);
        txt_title03.setText(R.string.point);
        txt_title04.setText(R.string.push);

        txt_desc01 = (TextView) view_welcom01.findViewById(R.id.txt_desc);
        txt_desc02 = (TextView) view_welcom02.findViewById(R.id.txt_desc);
        txt_desc03 = (TextView) view_welcom03.findViewById(R.id.txt_desc);
        txt_desc04 = (TextView) view_welcom04.findViewById(R.id.txt_desc);

        txt_desc01.setText(R.string.app_introduction_desc01);
        txt_desc02.setText(R.string.app_introduction_desc02);
        txt_desc03.setText(R.string.app_introduction_desc03);
        txt_desc04.setText(R.string.app_introduction_desc04);

        animShifLeft = AnimationUtils.loadAnimation(this, R.anim.anim_shift_left);
    }

    /**
     * Back steps one page left on pages 1 to 3, asks for confirmation on page 0, and does nothing
     * for any other index.
     */
    @Override
    public void onBackPressed() {
        if (currIndex == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.menu_alert_leave_the_program))
                    .setMessage(getString(R.string.menu_alert_leave_the_program_check))
                    .setPositiveButton(getString(R.string.cancel), null)
                    .setNegativeButton(getString(R.string.menu_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming opens the home screen as a new task; this
                                    // activity is not finished here.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_HOME);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }).create().show();
        } else if (currIndex == 1) {
            view_pager.setCurrentItem(0);
        } else if (currIndex == 2) {
            view_pager.setCurrentItem(1);
        } else if (currIndex == 3) {
            view_pager.setCurrentItem(2);
        }
    }

    /**
     * Pins each partly visible page in place and moves its children instead, so backgrounds
     * crossfade while texts and icons slide at different speeds. Position 0 is the centered page
     * and ±1 is one full width away.
     */
    public class CrossfadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            // A lookup returns null when a page's layout lacks that id, so every child below is
            // guarded.
            View backgroundView = page.findViewById(R.id.rly_background);
            View img_page_bg = page.findViewById(R.id.img_page_bg);
            View text_head = page.findViewById(R.id.txt_title);
            View text_content = page.findViewById(R.id.txt_desc);
            View object1 = page.findViewById(R.id.img_symbol);
            View object2 = page.findViewById(R.id.img_next_page);

            // For a page partly on screen, shifting it by -position widths cancels the pager's own
            // scroll and keeps it fixed. Example: width 1000 at position 0.5 gives -500.
            if (0 < position && position < 1)
                ViewHelper.setTranslationX(page, pageWidth * -position);
            if (-1 < position && position < 0)
                ViewHelper.setTranslationX(page, pageWidth * -position);
            // Pages at or beyond one full width are left untouched; the centered page has its
            // children's offsets reset to 0.
            if (position <= -1 || position >= 1) {
            } else if (position == 0) {
                if (backgroundView != null)
                    ViewHelper.setTranslationX(backgroundView, pageWidth * position);
                if (img_page_bg != null)
                    ViewHelper.setTranslationX(img_page_bg, pageWidth * position);
                if (text_head != null)
                    ViewHelper.setTranslationX(text_head, pageWidth * position);
                if (text_content != null)
                    ViewHelper.setTranslationX(text_content, pageWidth * position);
                if (object1 != null)
                    ViewHelper.setTranslationX(object1, pageWidth * position);
                if (object2 != null)
                    ViewHelper.setTranslationX(object2, pageWidth * position);
            } else {
                // Backgrounds only fade, with alpha 1 - |position|, for example 0.5 at position
                // 0.5, so the two pinned pages crossfade in place.
                if (backgroundView != null)
                    ViewHelper.setAlpha(backgroundView, 1 - Math.abs(position));
                if (img_page_bg != null)
                    ViewHelper.setAlpha(img_page_bg, 1 - Math.abs(position));
                // The title and text move a full width per unit of position, which matches the
                // normal scroll speed, and they fade like the background.
                if (text_head != null) {
                    ViewHelper.setTranslationX(text_head, pageWidth * position);
                    ViewHelper.setAlpha(text_head, 1 - Math.abs(position));
                }
                if (text_content != null) {
                    ViewHelper.setTranslationX(text_content, pageWidth * position);
                    ViewHelper.setAlpha(text_content, 1 - Math.abs(position));
                }
                // Uses integer halving: width 1000 at position 0.5 moves the symbol 250, so it
                // trails the text.
                if (object1 != null)
                    ViewHelper.setTranslationX(object1, (pageWidth / 2) * position);
                if (object2 != null) {
                    // The arrow shifts by a sixth of the width and fades three times faster,
                    // reaching alpha 0 once |position| is 1/3 or more. Width 1000 at 0.5 gives
                    // (1000/6)*0.5 = 166*0.5 = 83 with alpha 0.
                    ViewHelper.setTranslationX(object2, (pageWidth / 6) * position);
                    ViewHelper.setAlpha(object2, 1 - Math.min(Math.abs(position) * 3, 1));
                }
            }
        }
    }

    /**
     * 页卡切换监听
     */
    public class YOzOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While dragging from page 3 toward the final view, the pager turns transparent so the
            // activity layout behind it shows through. Any other scroll state restores the opaque
            // color.
            if (position == 3 && positionOffset > 0) {
                // isOpaque lets the background change only on a switch, not on every scroll frame.
                if (isOpaque) {
                    view_pager.setBackgroundColor(Color.TRANSPARENT);
                    isOpaque = false;
                }
            } else {
                if (!isOpaque) {
                    view_pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                    isOpaque = true;
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // SetTitleStyle must run before currIndex is updated because it reads currIndex as the
            // previous page.
            SetTitleStyle(position);
            currIndex = position;
        }
    }

    /**
     * Shared by the scroll callbacks; it starts true, so the first drag past page 3 performs the
     * switch to transparent.
     */
    private boolean isOpaque = true;

}
