/*
 * Makes a group of CompoundButtons act as tabs: each registered button is paired with a content
 * view, and selecting a button shows its view and sets every other registered view INVISIBLE.
 * selected holds the shown button's id, with 0 meaning none yet.
 */
package com.torsato.music;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;
import java.util.Map;

public final class ViewSwitcher {
    private Map<Integer, View> views = new HashMap<Integer, View>();
    private Activity activity;
    private int selected = 0;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            select(v.getId());
        }
    };
    
    public ViewSwitcher(Activity activity) {
        this.activity = activity;
    }

    public int getSelected() {
        return selected;
    }
    
    public void register(int buttonId, int viewId) {
        View view = activity.findViewById(viewId);
        CompoundButton button = (CompoundButton) activity.findViewById(buttonId);
        button.setOnClickListener(clickListener);
        
        views.put(buttonId, view);
        
        // The first registered button that is checked becomes selected. Views registered after it
        // start hidden, and ones registered earlier are hidden by that select call.
        if (selected == 0 && button.isChecked()) {
            select(buttonId);
        } else if (selected != 0) {
            view.setVisibility(View.INVISIBLE);
        }
    }
    
    public boolean select(int buttonId) {
        if (views.containsKey(buttonId)) {
            views.get(buttonId).setVisibility(View.VISIBLE);
            
            for (Map.Entry<Integer, View> entry : views.entrySet()) {
                // The Integer key unboxes to int, so ids are compared by value.
                if (entry.getKey() != buttonId) {
                    entry.getValue().setVisibility(View.INVISIBLE);
                }
            }
            
            selected = buttonId;
            return true;
        }
        return false;
    }
}
