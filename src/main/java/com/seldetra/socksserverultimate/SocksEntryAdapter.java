/*
 * Builds list rows for proxy entries, showing an address line and a login line. A row comes from a
 * recycled view or is inflated from list_users. Only entries of type "socks1" get their text and
 * icon set; any other type leaves the row as it was inflated or recycled.
 */
package com.seldetra.socksserverultimate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class SocksEntryAdapter extends ArrayAdapter<ProxyEntry> {
    /**
     * This is the same list handed to the superclass; rows are read from it by position.
     */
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
                String address = "";
                
                TextView tt = (TextView) v.findViewById(R.id.text1);
                TextView bt = (TextView) v.findViewById(R.id.text2);
                ImageView iv = (ImageView) v.findViewById(R.id.imgserver);
                
                // The type must be non-null, since equals is called on it.
                if(o.type.equals("socks1")){
                	address = o.host;
                	if(o.port == 0){
                		address = address + ":1080";
                	}else{
                		address = address + ":" + o.port;
                	}
                	
                	String login = "";
                	// With both fields set, the line reads "name - password". With only a
                	// username, it reads just the name. An empty username gives "No login" even
                	// when a password is set. Both fields must be non-null for these equals calls.
                	if(!o.username.equals("") && !o.password.equals("")){
                		login = login + o.username + " - " + o.password;
                	
                	}else if (!o.username.equals("")){
                		login = login + o.username;
                	}else{
                		login = "No login";
                	}
                	
                	if (tt != null) {
                          tt.setText(address);
                    }
                	if (bt != null) {
                          bt.setText(login);
                    }
                	if (iv != null) {
                          iv.setImageResource(R.drawable.ip);
                    }
                }
            }
            return v;
    }

}
