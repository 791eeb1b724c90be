/*
 * Loads an Item by the Long id in the intent or starts a blank one, fills the form and the point
 * rows from it, and writes the form back on save. onCreate must run initViews before showItem,
 * because showItem selects spinner entries and sets the point count, and both need the adapters
 * and the count watcher in place. The points list is the working copy of the curve. The count
 * watcher and save both call readPoints first, so values typed into the rows reach the list before
 * the rows are rebuilt or stored. Save serializes the points to a JSON array, may refit the linear
 * parameters, then inserts or updates depending on whether the id is null.
 */
package com.veltavio.fastcheck.technicalsupport;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.config.DT;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.database.ItemPoint;
import com.veltavio.fastcheck.technicalsupport.func.FnDatabase;
import com.veltavio.fastcheck.technicalsupport.func.FnMath;
import com.veltavio.fastcheck.technicalsupport.func.FnWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Edits one local Item (t_item) with its curve points. Extra THE_ITEM_ID holds the id (Long) of
 * the item to edit, or "" for a new one.
 */
public class ActItemEdit extends Activity {
	/**
	 * The row being edited, never null after onCreate; a null id makes save insert rather than
	 * update.
	 */
	private Item item;
	private EditText etName, etNameEn, etUnit, etDilute, etGood, etBad, etDoubt, etRefValue;
	private EditText etLimitLow, etLimitHigh, etTitration, etReactionTime, etPointNum;
	private Spinner spMethod, spWavelength, spJudgeMode, spAlgorithm;
	private LinearLayout layoutPoints;
	/**
	 * Curve points in display order: row i of layoutPoints shows points.get(i). This holds because
	 * every change in size is followed by a full rebuild through showPoints.
	 */
	private ArrayList<ItemPoint> points = new ArrayList<ItemPoint>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_item_edit);
		new FnWidget().setWindowPadding((LinearLayout) findViewById(R.id.layoutScreen), this);

		// Anything other than a Long leaves item null and falls through to a blank one: the empty
		// string used for a new item, a missing extra, or a lookup that yields null.
		Serializable id = getIntent().getSerializableExtra("THE_ITEM_ID");
		if (id instanceof Long) {
			item = (Item) new FnDatabase().get(this, Item.class, (Long) id);
		}
		if (item == null) {
			// A new item starts valid with dilution 1, so the dilution field shows 1 rather than
			// 0.
			item = new Item();
			item.setValid(true);
			item.setDilute(1);
		}
		initViews();
		showItem();
	}

	private void initViews() {
		etName = (EditText) findViewById(R.id.etName);
		etNameEn = (EditText) findViewById(R.id.etNameEn);
		etUnit = (EditText) findViewById(R.id.etUnit);
		etDilute = (EditText) findViewById(R.id.etDilute);
		etGood = (EditText) findViewById(R.id.etGood);
		etBad = (EditText) findViewById(R.id.etBad);
		etDoubt = (EditText) findViewById(R.id.etDoubt);
		etRefValue = (EditText) findViewById(R.id.etRefValue);
		etLimitLow = (EditText) findViewById(R.id.etLimitLow);
		etLimitHigh = (EditText) findViewById(R.id.etLimitHigh);
		etTitration = (EditText) findViewById(R.id.etTitration);
		etReactionTime = (EditText) findViewById(R.id.etReactionTime);
		etPointNum = (EditText) findViewById(R.id.etPointNum);
		spMethod = (Spinner) findViewById(R.id.spMethod);
		spWavelength = (Spinner) findViewById(R.id.spWavelength);
		spJudgeMode = (Spinner) findViewById(R.id.spJudgeMode);
		spAlgorithm = (Spinner) findViewById(R.id.spAlgorithm);
		layoutPoints = (LinearLayout) findViewById(R.id.layoutPoints);

		FnWidget w = new FnWidget();
		ArrayList<SpinnerOption> methods = new ArrayList<SpinnerOption>();
		methods.add(new SpinnerOption("" + DT.METHOD_ZD, DT.METHOD_ZD_ZH));
		methods.add(new SpinnerOption("" + DT.METHOD_MYZL, DT.METHOD_MYZL_ZH));
		methods.add(new SpinnerOption("" + DT.METHOD_DD, DT.METHOD_DD_ZH));
		w.initSpinner(spMethod, methods, this);

		// 波长取配置中各滤光片的标注（nm）
		ArrayList<SpinnerOption> wavelengths = new ArrayList<SpinnerOption>();
		try {
			// The config holds a JSON object keyed "0" to "7", and only values made of digits
			// become options. For example {"0":"405","1":""} yields one option, value 405, shown
			// as 405nm. If the JSON does not parse, the spinner stays empty and save stores
			// wavelength 0.
			JSONObject wl = new JSONObject(new FnConfig().getConfig(this).getWavelength());
			for (int i = 0; i < 8; i++) {
				String nm = wl.optString("" + i);
				if (nm.matches("\\d+")) {
					wavelengths.add(new SpinnerOption(nm, nm + "nm"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		w.initSpinner(spWavelength, wavelengths, this);

		ArrayList<SpinnerOption> judgeModes = new ArrayList<SpinnerOption>();
		judgeModes.add(new SpinnerOption("" + DT.JUDGE_MODE_LT, DT.JUDGE_MODE_LT_ZH));
		judgeModes.add(new SpinnerOption("" + DT.JUDGE_MODE_GT, DT.JUDGE_MODE_GT_ZH));
		w.initSpinner(spJudgeMode, judgeModes, this);

		ArrayList<SpinnerOption> algorithms = new ArrayList<SpinnerOption>();
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_DDDB, DT.AGLORIGHM_DDDB_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_ZXHG, DT.AGLORIGHM_ZXHG_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_XXHG, DT.AGLORIGHM_XXHG_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_DSHG, DT.AGLORIGHM_DSHG_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_SDSHG, DT.AGLORIGHM_SDSHG_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_ZSHG, DT.AGLORIGHM_ZSHG_ZH));
		algorithms.add(new SpinnerOption("" + DT.AGLORIGHM_MHG, DT.AGLORIGHM_MHG_ZH));
		w.initSpinner(spAlgorithm, algorithms, this);

		// 点数改变时增减曲线点
		etPointNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only counts of one or two digits (0 to 99) act; clearing the field or typing a
				// third digit leaves the rows unchanged.
				if (s.toString().matches("\\d{1,2}")) {
					try {
						// Rows are read back before the list is resized and redrawn, so values
						// typed so far survive. If a field holds text that is not a number,
						// reading stops there and later fields keep their previous values.
						readPoints();
					} catch (NumberFormatException e) {
						// 无法解析的点值保持原值
					}
					int n = Integer.parseInt(s.toString());
					while (points.size() < n) points.add(new ItemPoint(new JSONArray()));
					while (points.size() > n) points.remove(points.size() - 1);
					showPoints();
				}
			}
		});

		((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		((Button) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showItem() {
		etName.setText(item.getName());
		etNameEn.setText(item.getNameEn());
		etUnit.setText(item.getUnit());
		etDilute.setText("" + item.getDilute());
		// 结果显示方式：合格/不合格/疑似
		String[] dx = (item.getResultDxZh() == null ? DT.RESULT_DX_GOOD_ZH_DFT + "/" + DT.RESULT_DX_BAD_ZH_DFT + "/"
				+ DT.RESULT_DX_DOUBT_ZH_DFT : item.getResultDxZh()).split("/", -1);
		etGood.setText(dx[0]);
		etBad.setText(dx.length > 1 ? dx[1] : "");
		etDoubt.setText(dx.length > 2 ? dx[2] : "");
		etRefValue.setText("" + item.getRefValue());
		etLimitLow.setText("" + item.getLimitLow());
		etLimitHigh.setText("" + item.getLimitHigh());
		etTitration.setText("" + item.getTitration());
		etReactionTime.setText("" + item.getReactionTime());
		FnWidget w = new FnWidget();
		// Each spinner is matched by the stored int turned into text; a stored value with no
		// matching option selects the first entry.
		w.matchSpinner(spMethod, "" + item.getMethod(), 0);
		w.matchSpinner(spWavelength, "" + item.getWavelength(), 0);
		w.matchSpinner(spJudgeMode, "" + item.getJudgeMode(), 0);
		w.matchSpinner(spAlgorithm, "" + item.getAlgorithm(), 0);
		if (item.getPoints() != null) {
			try {
				// Stored points are a JSON array of arrays, one inner array per point. A parse
				// failure keeps whatever points were read before it.
				JSONArray arr = new JSONArray(item.getPoints());
				for (int i = 0; i < arr.length(); i++) {
					points.add(new ItemPoint(arr.getJSONArray(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Setting the count fires the watcher registered in initViews. At that moment no rows
		// exist, so readPoints reads nothing and the size already matches; the watcher then draws
		// the rows, and the next line draws them again.
		etPointNum.setText("" + points.size());
		showPoints();
	}

	private void showPoints() {
		// Rows are always rebuilt from scratch, so a value typed into a row but not yet read into
		// points would be lost; callers with rows on screen run readPoints first.
		layoutPoints.removeAllViews();
		for (int i = 0; i < points.size(); i++) {
			View row = LayoutInflater.from(this).inflate(R.layout.list_item_point, layoutPoints, false);
			((TextView) row.findViewById(R.id.item_point_index)).setText((i + 1) + ".");
			((EditText) row.findViewById(R.id.item_point_abs)).setText("" + points.get(i).getAbs());
			((EditText) row.findViewById(R.id.item_point_cct)).setText("" + points.get(i).getCct());
			layoutPoints.addView(row);
		}
	}

	private void readPoints() {
		// Stops at the shorter of rows and points, so a mismatch between them cannot index past
		// either.
		for (int i = 0; i < layoutPoints.getChildCount() && i < points.size(); i++) {
			View row = layoutPoints.getChildAt(i);
			points.get(i).setAbs(num((EditText) row.findViewById(R.id.item_point_abs)));
			points.get(i).setCct(num((EditText) row.findViewById(R.id.item_point_cct)));
		}
	}

	private double num(EditText et) {
		String s = et.getText().toString().trim();
		// Blank input counts as 0. Other text goes through Double.parseDouble, whose
		// NumberFormatException the callers catch.
		return s.length() == 0 ? 0 : Double.parseDouble(s);
	}

	private String value(Spinner sp) {
		SpinnerOption o = (SpinnerOption) sp.getSelectedItem();
		// With no selection, as with an empty wavelength list, "0" is returned so the
		// Integer.parseInt in save still succeeds.
		return o == null ? "0" : o.getValue();
	}

	private void save() {
		// The name is the only required field; every number field left blank is saved as 0 through
		// num.
		if (etName.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入项目名称", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			readPoints();
			item.setName(etName.getText().toString().trim());
			item.setNameEn(etNameEn.getText().toString().trim());
			item.setUnit(etUnit.getText().toString().trim());
			// Dilution and reaction time are truncated toward zero, so 2.7 is stored as 2.
			item.setDilute((int) num(etDilute));
			// Joined in the same good/bad/doubt order that showItem splits on; fields A, B and an
			// empty third give "A/B/".
			item.setResultDxZh(etGood.getText() + "/" + etBad.getText() + "/" + etDoubt.getText());
			item.setRefValue(num(etRefValue));
			item.setLimitLow(num(etLimitLow));
			item.setLimitHigh(num(etLimitHigh));
			item.setTitration(num(etTitration));
			item.setReactionTime((int) num(etReactionTime));
			item.setMethod(Integer.parseInt(value(spMethod)));
			item.setWavelength(Integer.parseInt(value(spWavelength)));
			item.setJudgeMode(Integer.parseInt(value(spJudgeMode)));
			item.setAlgorithm(Integer.parseInt(value(spAlgorithm)));
		} catch (NumberFormatException e) {
			Toast.makeText(this, "请输入正确的数字", Toast.LENGTH_SHORT).show();
			return;
		}
		// Points are stored in list order, and the concentration and absorbance arrays run
		// parallel to them for the fit.
		JSONArray arr = new JSONArray();
		double[] cct = new double[points.size()];
		double[] abs = new double[points.size()];
		for (int i = 0; i < points.size(); i++) {
			arr.put(points.get(i).toJsonArray());
			cct[i] = points.get(i).getCct();
			abs[i] = points.get(i).getAbs();
		}
		item.setPointNum(points.size());
		item.setPoints(arr.toString());
		// 线性回归：由浓度和吸光度求斜率k、截距b
		if (item.getAlgorithm() == DT.AGLORIGHM_XXHG && points.size() > 1) {
			double[] kb = new FnMath().getXXHGParam(cct, abs, points.size());
			item.setParamK(kb[0]);
			item.setParamB(kb[1]);
		}
		if (item.getId() == null) {
			new FnDatabase().insert(this, Item.class, item);
		} else {
			new FnDatabase().update(this, Item.class, item);
		}
		Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
		finish();
	}
}
