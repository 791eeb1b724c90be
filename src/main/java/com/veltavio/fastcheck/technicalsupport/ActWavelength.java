/*
 * Edits the eight wavelength labels that the absorbance test screen offers in its filter spinner.
 * onCreate parses the config's wavelength string as a JSON object keyed "0" to "7" and fills one
 * text field per key. Save writes all eight fields back under the same keys and stores the
 * resulting JSON string in the config.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.technicalsupport.func.FnWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 波长
 */

public class ActWavelength extends Activity {

    private Button btnBack;
    private Button btnSave;

    private EditText etWl0;
    private EditText etWl1;
    private EditText etWl2;
    private EditText etWl3;
    private EditText etWl4;
    private EditText etWl5;
    private EditText etWl6;
    private EditText etWl7;

    private LinearLayout layoutScreen;

    /**
     * These keys must equal those read by ActLiquidC8Old, which keeps its own copies with the same
     * values.
     */
    public static final String WL0 = "0";
    public static final String WL1 = "1";
    public static final String WL2 = "2";
    public static final String WL3 = "3";
    public static final String WL4 = "4";
    public static final String WL5 = "5";
    public static final String WL6 = "6";
    public static final String WL7 = "7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_wavelength);

        layoutScreen = (LinearLayout) findViewById(R.id.layoutScreen);
        new FnWidget().setWindowPadding(layoutScreen, this);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnBack = (Button) findViewById(R.id.btnBack);

        etWl0 = (EditText) findViewById(R.id.etWl0);
        etWl1 = (EditText) findViewById(R.id.etWl1);
        etWl2 = (EditText) findViewById(R.id.etWl2);
        etWl3 = (EditText) findViewById(R.id.etWl3);
        etWl4 = (EditText) findViewById(R.id.etWl4);
        etWl5 = (EditText) findViewById(R.id.etWl5);
        etWl6 = (EditText) findViewById(R.id.etWl6);
        etWl7 = (EditText) findViewById(R.id.etWl7);

        FnConfig fnConfig = new FnConfig();
        Config config = fnConfig.getConfig(this);
        String wavelength = config.getWavelength();
        try {
            // A missing key fills its field with an empty string; a string that does not parse
            // leaves every field empty without any message.
            JSONObject jsonObject = new JSONObject(wavelength);
            etWl0.setText(jsonObject.optString(WL0));
            etWl1.setText(jsonObject.optString(WL1));
            etWl2.setText(jsonObject.optString(WL2));
            etWl3.setText(jsonObject.optString(WL3));
            etWl4.setText(jsonObject.optString(WL4));
            etWl5.setText(jsonObject.optString(WL5));
            etWl6.setText(jsonObject.optString(WL6));
            etWl7.setText(jsonObject.optString(WL7));
        } catch (JSONException e) {
        }

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new object is built, so the saved JSON holds exactly these eight keys, and an
                // empty field is saved as an empty string.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(WL0, etWl0.getText().toString());
                    jsonObject.put(WL1, etWl1.getText().toString());
                    jsonObject.put(WL2, etWl2.getText().toString());
                    jsonObject.put(WL3, etWl3.getText().toString());
                    jsonObject.put(WL4, etWl4.getText().toString());
                    jsonObject.put(WL5, etWl5.getText().toString());
                    jsonObject.put(WL6, etWl6.getText().toString());
                    jsonObject.put(WL7, etWl7.getText().toString());

                    FnConfig fnConfig = new FnConfig();
                    // The current config is reloaded so that only the wavelength changes and every
                    // other setting is written back as loaded.
                    Config config = fnConfig.getConfig(ActWavelength.this);

                    config.setWavelength(jsonObject.toString());

                    fnConfig = new FnConfig();
                    // ActLiquidC8Old reads the labels in its onCreate, so only a test screen
                    // opened after this save shows them.
                    fnConfig.saveConfig(ActWavelength.this, config);  //保存设置
                    Toast.makeText(ActWavelength.this, "已保存", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(ActWavelength.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
