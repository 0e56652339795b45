/*
 * Shows each user entry as a list row, with the username on the first line, the description on the
 * second and a fixed user icon. It reuses the list_users layout that proxy entries also use.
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

public final class UserListAdapter extends ArrayAdapter<UserEntry> {
    private ArrayList<UserEntry> items;

    public UserListAdapter(Context context, ArrayList<UserEntry> items) {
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
            // A null entry leaves the recycled or new row unchanged.
            UserEntry o = items.get(position);
            if (o != null) {
                
                TextView tt = (TextView) v.findViewById(R.id.text1);
                TextView bt = (TextView) v.findViewById(R.id.text2);
                ImageView iv = (ImageView) v.findViewById(R.id.imgserver);
                
                if (tt != null) {
                      tt.setText(o.username);
                }
                if (bt != null) {
                	bt.setText(o.description);
                }
                if(iv != null){
                	iv.setImageResource(R.drawable.user);
                }
                
            }
            return v;
    }

}
