/*
 * Inflates a single intro page whose button marks first use as done, opens WXEntryActivity and
 * closes the hosting activity.
 */
package com.zallevia.dldq.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevia.dldq.R;
import com.zallevia.dldq.util.PreferenceUtils;
import com.zallevia.dldq.wxapi.WXEntryActivity;

public class AppIndexFragment3 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.app_index_fragment_3, container, false);
        view.findViewById(R.id.tvInNew).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The flag is cleared before leaving, so the stored state already says first use
                // is over when WXEntryActivity starts.
                PreferenceUtils.getInstance(getActivity()).setFirstUsaging(false);
                startActivity(new Intent(getActivity(), WXEntryActivity.class));
                // Finishing the host removes it from the back stack, so Back from the next screen
                // does not return here.
                getActivity()
                .finish();
            }
        });
        return view;
    }
}
