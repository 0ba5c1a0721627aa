/*
 * Shows the home screen: a three-page image banner, service tiles that open search, shop and
 * clearance screens, and a mail icon that shows whether a notice is unread. onActivityCreated
 * reads the user's role and location from the app preferences, binds the views, wires the clicks
 * and sets the mail icon. It then registers two broadcast receivers, and onDestroyView unregisters
 * them. Either receiver refreshes the mail icon from the "Notification" preferences. The role and
 * location decide which tiles are visible and whether the mail icon opens the login screen.
 */
package com.peltevan.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.client.bgabanner.BGABanner;
import com.peltevan.client.system.Application;
import com.peltevan.client.unit.ToastManagement;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
    private BGABanner banner;
    private ImageView img_broadcast;
    private TextView txt_country;
    private RelativeLayout rly_air, rly_sea, rly_truck, rly_clearance, rly_bonus_shop, rly_express;
    private ToastManagement tm;
    /**
     * The shared preferences from Application, read for "UserRole" and "UserLoc"; assigned in
     * onActivityCreated before InitView reads it again.
     */
    private SharedPreferences pref;

    /**
     * Both receivers do the same thing, so an air or an ocean message broadcast simply refreshes
     * the mail icon from stored state.
     */
    private final BroadcastReceiver mHandleAirMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SetNewUnread();
                }
            };

    private final BroadcastReceiver mHandleOceanMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SetNewUnread();
                }
            };

    /**
     * Empty strings are the defaults until the preferences are read; an empty userRole is treated
     * as not logged in by the mail icon's click handler.
     */
    private String userRole = "", UserLoc = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Non-null here because onCreateView returned the inflated layout.
        View v = getView();

        tm = new ToastManagement(getActivity());
        pref = Application.getPreferences();
        userRole = pref.getString("UserRole", "");
        UserLoc = pref.getString("UserLoc", "");

        // InitView must come first: SetEvent and SetNewUnread both use views that InitView finds,
        // and would hit null otherwise.
        InitView(v);
        SetEvent();
        SetNewUnread();

        // Each receiver listens for its own action string, so broadcasts with any other action do
        // not reach them.
        String MESSAGE_AIR = "com.peltevan.client.message.air";
        getActivity().registerReceiver(mHandleAirMessageReceiver, new IntentFilter(MESSAGE_AIR));

        String MESSAGE_OCEAN = "com.peltevan.client.message.ocean";
        getActivity().registerReceiver(mHandleOceanMessageReceiver, new IntentFilter(MESSAGE_OCEAN));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Paired with the registrations in onActivityCreated, so every view creation registers
        // once and every view destruction unregisters once.
        getActivity().unregisterReceiver(mHandleAirMessageReceiver);
        getActivity().unregisterReceiver(mHandleOceanMessageReceiver);
    }

    /**
     * Unread only when the stored "unread" value is exactly "unread"; a missing key reads as ""
     * and shows the plain icon.
     */
    private void SetNewUnread() {
        // Check if there is an unread notice
        boolean isUnread;
        isUnread = getActivity().getSharedPreferences("Notification", Context.MODE_PRIVATE)
                .getString("unread", "").equals("unread");

        if (isUnread) {
            // API 21 and up use the getDrawable overload that takes a theme; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                img_broadcast.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_mail05_new,
                                getActivity().getApplicationContext().getTheme()));
            } else {
                img_broadcast.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_mail05_new));
            }
        } else {
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                img_broadcast.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_mail05,
                                getActivity().getApplicationContext().getTheme()));
            } else {
                img_broadcast.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_mail05));
            }
        }
    }

    /**
     * Creates a new ImageView on each call, cropped to fill its page, so each banner page owns its
     * own view.
     */
    private View getPageView (@DrawableRes int resid) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(resid);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    public void GoClearancePage() {
        startActivity(new Intent(getActivity(), ClearanceStatus.class));
    }

    private void SetEvent() {
        rly_air.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search screen gets a "searchType" extra: 1 from this tile, 2 from the sea
                // tile and 3 from the truck tile.
                Intent intent = new Intent(getActivity(), SearchFreightActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", 1);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        rly_sea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchFreightActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", 2);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        rly_truck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchFreightActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("searchType", 3);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        rly_bonus_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), BonusShopActivity.class));
            }
        });

        rly_clearance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoClearancePage();
            }
        });

        // This tile only shows a toast and opens no screen.
        rly_express.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tm.ShowToast(getString(R.string.menu_toast_construction));
            }
        });

        img_broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored role the user is sent to sign up or log in. Otherwise the icon is
                // reset and the broadcast list opens.
                if (userRole.equals("")) {
                    startActivity(new Intent(getActivity(), SignUpOrLogInActivity.class));
                } else {
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                        // Only the icon is reset; the "unread" preference is left as it is, so a
                        // later SetNewUnread can show the new-mail icon again.
                        img_broadcast.setImageDrawable(getResources().getDrawable(R.drawable.icon_mail05,
                                getActivity().getApplicationContext().getTheme()));
                    } else {
                        img_broadcast.setImageDrawable(getResources().getDrawable(R.drawable.icon_mail05));
                    }

                    startActivity(new Intent(getActivity(), BroadCastActivity.class));
                }
            }
        });
    }

    private void InitView(View v) {
        rly_air = (RelativeLayout)v.findViewById(R.id.rly_air);
        rly_sea = (RelativeLayout)v.findViewById(R.id.rly_sea);
        rly_bonus_shop = (RelativeLayout)v.findViewById(R.id.rly_bonus_shop);
        rly_clearance = (RelativeLayout)v.findViewById(R.id.rly_clearance);
        rly_truck = (RelativeLayout)v.findViewById(R.id.rly_truck);
        rly_express = (RelativeLayout)v.findViewById(R.id.rly_express);

        img_broadcast = (ImageView)v.findViewById(R.id.img_broadcast);
        txt_country = (TextView)v.findViewById(R.id.txt_country);

        // Pages change with an accordion effect over 1200 ms; the list order below is the page
        // order.
        banner = (BGABanner)v.findViewById(R.id.banner_splash_pager);
        banner.setTransitionEffect(BGABanner.TransitionEffect.Accordion);
        banner.setPageChangeDuration(1200);
        // 添加View
        List<View> views = new ArrayList<>();
        views.add(getPageView(R.drawable.bg_home));
        views.add(getPageView(R.drawable.bg_home02));
        views.add(getPageView(R.drawable.bg_home03));
        // Only pages 1 and 2 open a screen; page 0 has no click listener.
        views.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SimpleListActivity.class));
            }
        });
        views.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SimpleListActivity.class));
            }
        });
        banner.setViews(views);

        // Read again here, so tile visibility follows the current preference values each time the
        // view is built.
        userRole = pref.getString("UserRole", "");
        UserLoc = pref.getString("UserLoc", "");

        // FOR CHECK THE TAIWAN USER
        if (UserLoc.equals("TAIWAN"))
        {
            if (userRole.equals("進出口公司"))
            {
                rly_truck.setVisibility(View.VISIBLE);
                rly_clearance.setVisibility(View.VISIBLE);
            }
            else if (userRole.equals("海空貨運代理"))
            {
                rly_truck.setVisibility(View.VISIBLE);
                rly_clearance.setVisibility(View.GONE);
            }
            else // ANOTHER USER ROLE
            {
                rly_truck.setVisibility(View.VISIBLE);
                rly_clearance.setVisibility(View.GONE);
            }
        }
        else // OTHER LOCATIONS
        {
            rly_truck.setVisibility(View.GONE);
            rly_clearance.setVisibility(View.GONE);
        }
    }
}
