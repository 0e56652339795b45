/*
 * Turns each server configuration into one row of a list. A recycled row is reused when one is
 * passed in; otherwise a new one is inflated from list_servers. The row then gets its name, a
 * status line and an icon chosen by the server's type. A row whose type is neither "socks1" nor
 * "dydns1" is returned as inflated or recycled, without new text.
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

public final class ServerListAdapter extends ArrayAdapter<ServerConfig> {
    /**
     * This is the same list reference given to the superclass, so getView reads entries by the
     * same positions the adapter counts.
     */
    private ArrayList<ServerConfig> items;

    public ServerListAdapter(Context context, ArrayList<ServerConfig> items) {
            super(context, R.layout.list_servers, items);
            this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old text and icon until the matching branch below
            // overwrites them.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_servers, null);
            }
            ServerConfig o = items.get(position);
            if (o != null) {
                
                TextView tt = (TextView) v.findViewById(R.id.text1);
                TextView bt = (TextView) v.findViewById(R.id.text2);
                ImageView iv = (ImageView) v.findViewById(R.id.imgserver);
                
                // The type must be non-null, because equals is called on it directly.
                if(o.type.equals("socks1")){
	                if (tt != null) {
	                      tt.setText(o.name);
	                }
	                if (bt != null) {
	                	// For example, 3 users gives "3 users", and one user gives "1 user". A
	                	// started server on port 1080 with one user shows "started - 1 user - port
	                	// 1080".
	                	String userCount = String.valueOf(o.users.size()) + " users";
	                    if(o.users.size()==1)
	                    	userCount = String.valueOf(o.users.size()) + " user";
	                	
	                	if(o.started)
	                		bt.setText("started" + " - " + userCount + " - port " + o.port);
	                	else
	                		bt.setText("stopped" + " - " + userCount + " - port " + o.port);
	                }
	                if(iv != null){
	                	iv.setImageResource(R.drawable.socks_icon);
	                }
                }else if(o.type.equals("dydns1")){
	                if (tt != null) {
	                      tt.setText(o.name);
	                }
	                if (bt != null) {
	                	if(o.started)
	                		bt.setText("started");
	                	else
	                		bt.setText("stopped");
	                }
	                if(iv != null){
	                	iv.setImageResource(R.drawable.ddns_icon);
	                }
                }
            }
            return v;
    }

}
