/*
 * Shows a contact screen: onCreateView inflates the layout, and once the host activity exists
 * onActivityCreated looks up the row views and attaches click handlers to them. The phone row
 * starts a call at once and falls back to the dialer when calling is refused. The mail row opens
 * an email composer addressed to a fixed mailbox with a preset subject.
 */
package com.peltevan.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peltevan.client.unit.ToastManagement;

public class ServiceFragment extends Fragment {

    private RelativeLayout rly_wechat;
    private RelativeLayout rly_phone;
    private RelativeLayout rly_mail;
    private ImageView img_qrcode;

    private ToastManagement tm;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_service, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();

        tm   = new ToastManagement(getActivity());

        // InitView must run before SetEvent, because SetEvent calls setOnClickListener on the
        // fields that InitView fills.
        InitView(v);
        SetEvent();

    }

    private void SetEvent()
    {
      rly_wechat.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {


          }
      });

        rly_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials with no confirmation step and needs the call-phone permission;
                // without it startActivity throws SecurityException, which is caught below.
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "+15550100000"));
                try {
                    startActivity(call);
                } catch (SecurityException e) {
                    // Without the call permission, open the dialer with the number instead.
                    startActivity(new Intent(Intent.ACTION_DIAL, call.getData()));
                }

            }
        });

        rly_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strEmailTitle = "ShipMate user feedback";
                Intent intent = new Intent();
                // ACTION_SENDTO with a mailto URI resolves only to apps that handle mailto, so
                // only email clients are offered.
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:support@shipmate.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, strEmailTitle);
                startActivity(intent);

            }
        });

    }

    private void InitView(View v)
    {
        rly_wechat = (RelativeLayout)v.findViewById(R.id.rly_wechat);
        rly_phone = (RelativeLayout)v.findViewById(R.id.rly_phone);
        rly_mail = (RelativeLayout)v.findViewById(R.id.rly_mail);
        img_qrcode = (ImageView)v.findViewById(R.id.img_qrcode);

    }



}
