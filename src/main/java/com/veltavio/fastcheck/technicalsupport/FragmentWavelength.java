/*
 * Edits eight wavelength values that are kept as a single JSON string inside the app Config.
 * initData reads that string and fills one text field per key "0" to "7". The Save button reads
 * the fields back under the same keys and writes them into the config. The Back button closes the
 * host activity.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.technicalsupport.func.FnWidget;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentWavelength extends BaseFragment {
    /**
     * Keys for the eight entries of the stored JSON object; each one is paired with the text field
     * of the same number.
     */
    public static final String WL0 = "0";
    public static final String WL1 = "1";
    public static final String WL2 = "2";
    public static final String WL3 = "3";
    public static final String WL4 = "4";
    public static final String WL5 = "5";
    public static final String WL6 = "6";
    public static final String WL7 = "7";

    private LinearLayout layoutScreen;
    private Button btnSave;
    private Button btnBack;

    private EditText etWl0;
    private EditText etWl1;
    private EditText etWl2;
    private EditText etWl3;
    private EditText etWl4;
    private EditText etWl5;
    private EditText etWl6;
    private EditText etWl7;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_wavelength, null);
        initViews(view);
        // Runs after initViews, because it writes into the text fields that initViews looks up.
        initData();
        return view;
    }

    private void initData() {
        Config config = new FnConfig().getConfig(getActivity());
        String wlStr = config.getWavelength();
        try {
            Log.i("", "-------wlStr----->" + wlStr);
            JSONObject wavelength = new JSONObject(wlStr);
            // optString gives an empty string for a missing key, so an absent entry shows as a
            // blank field.
            etWl0.setText(wavelength.optString(WL0));
            etWl1.setText(wavelength.optString(WL1));
            etWl2.setText(wavelength.optString(WL2));
            etWl3.setText(wavelength.optString(WL3));
            etWl4.setText(wavelength.optString(WL4));
            etWl5.setText(wavelength.optString(WL5));
            etWl6.setText(wavelength.optString(WL6));
            etWl7.setText(wavelength.optString(WL7));
            Log.i("", "-------wavelength----->" + wavelength);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initViews(View view) {
        layoutScreen = (LinearLayout) view.findViewById(R.id.layoutScreen);
        new FnWidget().setWindowPadding(layoutScreen, getActivity());
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnBack = (Button) view.findViewById(R.id.btnBack);
        etWl0 = (EditText) view.findViewById(R.id.etWl0);
        etWl1 = (EditText) view.findViewById(R.id.etWl1);
        etWl2 = (EditText) view.findViewById(R.id.etWl2);
        etWl3 = (EditText) view.findViewById(R.id.etWl3);
        etWl4 = (EditText) view.findViewById(R.id.etWl4);
        etWl5 = (EditText) view.findViewById(R.id.etWl5);
        etWl6 = (EditText) view.findViewById(R.id.etWl6);
        etWl7 = (EditText) view.findViewById(R.id.etWl7);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Values are stored as the raw field text with no numeric check, so an empty field
                // is saved as an empty string.
                JSONObject wavelength = new JSONObject();
                try {
                    wavelength.put(WL0, etWl0.getText().toString());
                    wavelength.put(WL1, etWl1.getText().toString());
                    wavelength.put(WL2, etWl2.getText().toString());
                    wavelength.put(WL3, etWl3.getText().toString());
                    wavelength.put(WL4, etWl4.getText().toString());
                    wavelength.put(WL5, etWl5.getText().toString());
                    wavelength.put(WL6, etWl6.getText().toString());
                    wavelength.put(WL7, etWl7.getText().toString());
                    // The config is read again just before saving, so only the wavelength entry is
                    // replaced and the other stored settings are written back as they were.
                    Config config = new FnConfig().getConfig(getActivity());
                    config.setWavelength(wavelength.toString());
                    Log.i(getActivity().getPackageName(), "-----wavelength--->" + wavelength.toString());
                    new FnConfig().saveConfig(getActivity(), config);
                    Toast.makeText(getActivity(), "已保存", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On failure the exception message is shown in a long toast instead of the
                    // "saved" confirmation.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });
    }
}
