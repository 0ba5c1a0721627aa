/*
 * Hosts a freight-management screen that switches between an air and an ocean child fragment
 * through a dropdown selector in the title bar. On first creation both children are added hidden
 * to the activity's fragment manager under fixed tags. When the fragment is recreated, the
 * existing children are looked up by those tags instead. The field searchType (1 air, 2 ocean)
 * decides the title text, which check mark shows, which child is visible, and which child receives
 * the filter and add-freight actions. Each change to searchType must be followed by SetPageStatus
 * so the screen matches it.
 */
package com.peltevan.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevan.client.unit.ToastManagement;

public class ManagementFreightFragment extends Fragment {
    private RelativeLayout rly_title_selector;
    private LinearLayout lly_selector;
    private TextView toolbar_title;
    private ImageView img_air_search_check, img_ocean_search_check, img_filter, img_add_freight;
    private View view_gray;
    private RelativeLayout rly_select_air, rly_select_ocean;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTrans;
    private ToastManagement tm;

    /**
     * True while the dropdown is shown. The delayed hide in CloseSelector reads it, so a reopen
     * that comes first cancels that hide.
     */
    private boolean isSelectorOpen;
    private Animation animShiftDown, animShiftUp;
    private ManagementAirFreightFragment managementAirFreightFragment;
    private ManagementOceanFreightFragment managementOceanFreightFragment;

    //1 Air  2 Ocean
    private int searchType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_management_freight, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        // Reset to air on every activity creation and never saved in the bundle, so a recreated
        // screen always starts on the air page.
        searchType = 1;
        isSelectorOpen = false;
        tm = new ToastManagement(getActivity());
        fragmentManager = getActivity().getSupportFragmentManager();
        // The tags must match the ones used in the add transaction below, or restored children are
        // not found.
        managementAirFreightFragment = (ManagementAirFreightFragment) fragmentManager.findFragmentByTag("air_management");
        managementOceanFreightFragment = (ManagementOceanFreightFragment) fragmentManager.findFragmentByTag("ocean_management");
        // Existing children are reused only when both tags resolve. Otherwise two new instances
        // are created and added.
        boolean isChildrenRestored = managementAirFreightFragment != null && managementOceanFreightFragment != null;
        if (!isChildrenRestored) {
            managementAirFreightFragment = new ManagementAirFreightFragment();
            managementOceanFreightFragment = new ManagementOceanFreightFragment();
        }
        // InitView must run before SetEvent, because SetEvent attaches listeners to the view
        // fields it fills.
        InitView(v);
        SetEvent();
        if (!isChildrenRestored) {
            fragmentTrans = fragmentManager.beginTransaction();
            fragmentTrans.add(R.id.fl_management_freight, managementAirFreightFragment, "air_management");
            fragmentTrans.add(R.id.fl_management_freight, managementOceanFreightFragment, "ocean_management");
            // Both children start hidden. SetPageStatus then shows the one that matches
            // searchType.
            fragmentTrans.hide(managementAirFreightFragment);
            fragmentTrans.hide(managementOceanFreightFragment);
            fragmentTrans.commit();
        }
        // Runs on both the new and restored paths, so exactly one child ends up shown.
        SetPageStatus();
    }

    private void SetEvent() {
        rly_title_selector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectorOpen) {
                    CloseSelector();
                } else {
                    OpenSelector();
                }
            }
        });
        view_gray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectorOpen) {
                    CloseSelector();
                }
            }
        });
        rly_select_air.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps count only while the dropdown is open. Picking the type already active just
                // closes it, with no new transaction.
                if (isSelectorOpen) {
                    CloseSelector();
                    if (searchType != 1) {
                        searchType = 1;
                        SetPageStatus();
                    }
                }
            }
        });
        rly_select_ocean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectorOpen) {
                    CloseSelector();
                    if (searchType != 2) {
                        searchType = 2;
                        SetPageStatus();
                    }
                }
            }
        });
        // The filter action goes to whichever child matches searchType. Any value other than 1 or
        // 2 does nothing.
        img_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchType == 1) {
                    managementAirFreightFragment.GoFilter();
                } else if (searchType == 2) {
                    managementOceanFreightFragment.GoFilter();
                }
            }
        });
        img_add_freight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchType == 1) {
                    Intent intent = new Intent(getActivity(), UploadFreightActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("uploadType", 1);
                    intent.putExtras(bundle);
                    // Started from the child fragment so that child's onActivityResult receives
                    // the result. The request code equals uploadType, here 1 for air and 2 for
                    // ocean.
                    managementAirFreightFragment.startActivityForResult(intent, 1);
                } else if (searchType == 2) {
                    Intent intent = new Intent(getActivity(), UploadFreightActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("uploadType", 2);
                    intent.putExtras(bundle);
                    managementOceanFreightFragment.startActivityForResult(intent, 2);
                }
            }
        });
    }

    private void OpenSelector() {
        isSelectorOpen = true;
        lly_selector.startAnimation(animShiftDown);
        lly_selector.setVisibility(View.VISIBLE);
        // Clears the slide animation after 200 ms and leaves the selector visible in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lly_selector.clearAnimation();
            }
        }, 200L);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        anim.setDuration(200L);
        view_gray.startAnimation(anim);
        view_gray.setVisibility(View.VISIBLE);
    }

    private void CloseSelector() {
        isSelectorOpen = false;
        lly_selector.startAnimation(animShiftUp);
        // After 200 ms the selector is hidden, but only if it was not reopened in the meantime.
        // Otherwise a quick close then open would hide a dropdown that should be showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSelectorOpen) {
                    lly_selector.clearAnimation();
                    lly_selector.setVisibility(View.GONE);
                }
            }
        }, 200L);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        anim.setDuration(200L);
        view_gray.startAnimation(anim);
        view_gray.setVisibility(View.GONE);
    }

    private void SetPageStatus() {
        if (searchType == 1) {
            toolbar_title.setText(getString(R.string.manage_freight_air));
            img_air_search_check.setVisibility(View.VISIBLE);
            img_ocean_search_check.setVisibility(View.GONE);
            // Each call begins and commits a fresh transaction. The field only ever holds the most
            // recent one.
            fragmentTrans = fragmentManager.beginTransaction();
            fragmentTrans.hide(managementOceanFreightFragment);
            fragmentTrans.show(managementAirFreightFragment);
            fragmentTrans.commit();
        } else if (searchType == 2) {
            toolbar_title.setText(getString(R.string.manage_freight_ocean));
            img_air_search_check.setVisibility(View.GONE);
            img_ocean_search_check.setVisibility(View.VISIBLE);
            fragmentTrans = fragmentManager.beginTransaction();
            fragmentTrans.hide(managementAirFreightFragment);
            fragmentTrans.show(managementOceanFreightFragment);
            fragmentTrans.commit();
        }
    }

    /**
     * Resolves the view fields from the inflated layout and loads the two selector slide
     * animations used by OpenSelector and CloseSelector.
     */
    private void InitView(View v) {
        rly_title_selector = (RelativeLayout) v.findViewById(R.id.rly_title_selector);
        lly_selector = (LinearLayout) v.findViewById(R.id.lly_selector);
        toolbar_title = (TextView) v.findViewById(R.id.toolbar_title);
        img_air_search_check = (ImageView) v.findViewById(R.id.img_air_search_check);
        img_ocean_search_check = (ImageView) v.findViewById(R.id.img_ocean_search_check);
        view_gray = v.findViewById(R.id.view_gray);
        rly_select_air = (RelativeLayout) v.findViewById(R.id.rly_select_air);
        rly_select_ocean = (RelativeLayout) v.findViewById(R.id.rly_select_ocean);
        animShiftDown = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_selector_down);
        animShiftUp = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_shift_selector_up);
        img_filter = (ImageView) v.findViewById(R.id.img_filter);
        img_add_freight = (ImageView) v.findViewById(R.id.img_add_freight);
    }
}
