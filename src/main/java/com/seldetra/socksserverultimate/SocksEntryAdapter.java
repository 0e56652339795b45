package com.seldetra.socksserverultimate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for proxy entries that reuses a recycled row when one is given. Only "socks1" entries
 * are filled in; any other type leaves the recycled row showing its old content.
 */
public final class SocksEntryAdapter extends ArrayAdapter<ProxyEntry> {
    private ArrayList<ProxyEntry> items;

    public SocksEntryAdapter(Context context, ArrayList<ProxyEntry> items) {
            super(context, R.layout.list_users, items);
            this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_users, null);
            }
            ProxyEntry o = items.get(position);
            if (o != null) {
                String conto = "";
                
                TextView tt = (TextView) v.findViewById(R.id.text1);
                TextView bt = (TextView) v.findViewById(R.id.text2);
                ImageView iv = (ImageView) v.findViewById(R.id.imgserver);
                
                if(o.type.equals("socks1")){
                	conto = o.host;
                	if(o.port == 0){
                		conto = conto + ":1080";
                	}else{
                		conto = conto + ":" + o.port;
                	}
                	
                	String conto2 = "";
                	// A password with no user name also shows "No login".
                	if(!o.username.equals("") && !o.password.equals("")){
                		conto2 = conto2 + o.username + " - " + o.password;
                	
                	}else if (!o.username.equals("")){
                		conto2 = conto2 + o.username;
                	}else{
                		conto2 = "No login";
                	}
                	
                	if (tt != null) {
                          tt.setText(conto);
                    }
                	if (bt != null) {
                          bt.setText(conto2);
                    }
                	if (iv != null) {
                          iv.setImageResource(R.drawable.ip);
                    }
                }
            }
            return v;
    }

}
