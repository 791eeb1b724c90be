/*
 * Shows a read-only view of one test item: its name, limits, titration, reaction time, unit, judge
 * mode, wavelength channel and calibration points, plus a dialog with a line chart of those
 * points. The item arrives serialized in the fragment arguments. onCreateView reads the item
 * first, binds the views and builds the chart, fills the fields and spinners, and then fills the
 * point list. PointAdapter renders each Standard with absorbance and concentration fields that
 * cannot be edited. A long press on a row highlights it and records its index. The chart dialog is
 * created once and shown by the right button.
 */
package com.veltavio.fastcheck.guobiao;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseFragment;
import com.veltavio.fastcheck.bean.TestItemNew;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.db.Standard;
import com.veltavio.fastcheck.technicalsupport.SpinnerOption;
import com.veltavio.fastcheck.technicalsupport.func.FnWidget;

import it.bradipao.lib.descharts.ChartValue;
import it.bradipao.lib.descharts.ChartValueSerie;
import it.bradipao.lib.descharts.LineChartView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TestItem 的编辑
 */
public class TestItemDetailsFragment extends BaseFragment {
	private EditText etName, etGood, etBad, etDoubt;
	private EditText etLimitHigh;
	private EditText etLimitLow;
	private EditText etReactionTime;
	private EditText etRefValue;
	private EditText etTitration;
	private EditText etPointNum;
	private Spinner spMethod;
	private Spinner spAlgorithm;
	private Spinner spJudgeMode;
	private TextView spUnit;
	private Spinner spWavelength;
	private TestItemNew testItemNew;
	private List<Standard> points;
	private ListView lv;
	/**
	 * Index of the point row last long-pressed; it is set in onItemPointSelected.
	 */
	private int currPointIndex;
	private LineChartView chart;
	private View curveView;
	private Button btnCurveClose;
	private AlertDialog dlgCurve;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_testitem_edit, null);
		// Must run before initViews, because initChart inside it reads points. It must also run
		// before initData and the spinner setup, which read testItemNew.
		getParams();
		initViews(view);
		initData();
		initWavelength();
		initJudgeMode();
		loadPoints();
		return view;
	}

	private void initData() {
		etName.setText(testItemNew.getItemName());
		etRefValue.setText("");
		etLimitLow.setText(testItemNew.getMin());
		etLimitHigh.setText(testItemNew.getMax());
		etTitration.setText(testItemNew.getTitration());
		etReactionTime.setText(testItemNew.getReactionTime());
		if (testItemNew.getStandards() != null){
			// loadPoints later overwrites this count with the size of the list from
			// getStandardList, which is the list the rows actually show.
			etPointNum.setText(testItemNew.getStandards().size() + "");
		}else
			etPointNum.setText("0");
		spUnit.setText(testItemNew.getUnit());
	}

	private void getParams() {
		Bundle localBundle = getArguments();
		// The fragment expects a TestItemNew under this key; without arguments, both testItemNew
		// and points stay null.
		if (localBundle != null) {
			testItemNew = (TestItemNew) localBundle.getSerializable("TestItemNew");
			points = testItemNew.getStandardList();
		}
	}

	private void initJudgeMode(){
		ArrayList<SpinnerOption> judgeModes = new ArrayList<>();
		judgeModes.add(new SpinnerOption("0", "小于限值为合格"));
		judgeModes.add(new SpinnerOption("1", "大于限值为合格"));
		new FnWidget().initSpinner(spJudgeMode, judgeModes, getActivity());
		// The curve type is turned into a string so it can match the option id "0" (below the
		// limit passes) or "1" (above the limit passes).
		new FnWidget().matchSpinner(spJudgeMode,"" + testItemNew.getCurveType(),0);
	}

	private void initWavelength() {
		Config config = new FnConfig().getConfig(getActivity());
		String wlStr = config.getWavelength();
		try {
			// The configured wavelength must be a JSON object with keys "0" to "7". optString
			// gives an empty label for a missing key. A parse failure prints the stack trace and
			// skips the whole spinner setup.
			JSONObject waveLength = new JSONObject(wlStr);
			ArrayList<SpinnerOption> wavelengths = new ArrayList<>();
			wavelengths.add(new SpinnerOption("0",waveLength.optString("0")));
			wavelengths.add(new SpinnerOption("1",waveLength.optString("1")));
			wavelengths.add(new SpinnerOption("2",waveLength.optString("2")));
			wavelengths.add(new SpinnerOption("3",waveLength.optString("3")));
			wavelengths.add(new SpinnerOption("4",waveLength.optString("4")));
			wavelengths.add(new SpinnerOption("5",waveLength.optString("5")));
			wavelengths.add(new SpinnerOption("6",waveLength.optString("6")));
			wavelengths.add(new SpinnerOption("7",waveLength.optString("7")));
			new FnWidget().initSpinner(spWavelength, wavelengths, getActivity());
			// Selects the option whose id equals the item's filter channel as a string; for
			// example, channel 3 selects the entry built from key "3".
			new FnWidget().matchSpinner(spWavelength,""+testItemNew.getFilterChannel(),1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void initViews(View view) {
		etName = (EditText) view.findViewById(R.id.etName);
		etGood = (EditText) view.findViewById(R.id.etGood);
		etBad = (EditText) view.findViewById(R.id.etBad);
		etDoubt = (EditText) view.findViewById(R.id.etDoubt);
		etRefValue = (EditText) view.findViewById(R.id.etRefValue);
		etLimitLow = (EditText) view.findViewById(R.id.etLimitLow);
		etLimitHigh = (EditText) view.findViewById(R.id.etLimitHigh);
		etTitration = (EditText) view.findViewById(R.id.etTitration);
		etReactionTime = (EditText) view.findViewById(R.id.etReactionTime);
		etPointNum = (EditText) view.findViewById(R.id.etPointNum);
		spUnit = (TextView) view.findViewById(R.id.spUnit);
		spMethod = (Spinner) view.findViewById(R.id.spMethod);
		spWavelength = (Spinner) view.findViewById(R.id.spWavelength);
		spJudgeMode = (Spinner) view.findViewById(R.id.spJudgeMode);
		spAlgorithm = (Spinner) view.findViewById(R.id.spAlgorithm);
		lv = (ListView) view.findViewById(R.id.lv_points);
		initChart();
	}

	private void initChart() {
		curveView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dlg_points, null);
		btnCurveClose = (Button) curveView.findViewById(R.id.btnCurveClose);
		dlgCurve = new AlertDialog.Builder(getActivity())
				.setView(curveView).create();
		chart = (LineChartView) curveView.findViewById(R.id.chartPoints);
		chart.setGridVis(true, true, true);
		chart.setGridColor(Color.BLACK, Color.LTGRAY, Color.BLACK);
		chart.setGridWidthDip(1f, 0f, 1f);
		chart.setTextStyle(Color.BLACK, 20f);
		ChartValueSerie sr = new ChartValueSerie(Color.RED, 10f);
		if (points != null) {
			// 点数用3位小数显示
			DecimalFormat df = new DecimalFormat("0.000");
			for (Standard point : points) {
				// Each point uses its absorbance, formatted to three decimals, as the X label, and
				// its concentration as the Y value; an absorbance of 0.12345 is labelled "0.123".
				// The concentration goes through String.valueOf and Float.parseFloat, so its text
				// form must parse as a number.
				sr.addPoint(new ChartValue(df.format(point.getAbs()), Float
						.parseFloat(String.valueOf(point.getCons()))));
			}
		}

		sr.setStyle(Color.RED, Color.BLUE, 5f, true);
		sr.mYmin = 0f;
		// Clearing first leaves this series as the only one in the chart.
		chart.clearSeries();
		chart.addSerie(sr);

		btnCurveClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// hide keeps the dialog instance, so onRightBtnClick can show the same chart
				// again.
				dlgCurve.hide();
			}
		});
	}

	@Override
	public void onRightBtnClick(View view) {
		dlgCurve.show();
	}

	private void loadPoints() {
		etPointNum.setText(points.size() + "");
		// The cast requires getStandardList to return an ArrayList.
		PointAdapter adapter = new PointAdapter(getActivity(),
				(ArrayList<Standard>) points);
		lv.setAdapter(adapter);
		new FnWidget().setListViewHeightBasedOnChildren(lv);
	}

	private void onItemPointSelected(View v, int index) {
		currPointIndex = index;
		int white = getResources().getColor(R.color.color_white);
		int gray = getResources().getColor(R.color.color_gray);
		// Each attached child row is cast to LinearLayout, so the root of list_item_point must be
		// one. Every such row goes back to white before the pressed row turns gray.
		for (int i = 0; i < lv.getChildCount(); i++) {
			LinearLayout un_ll = (LinearLayout) lv.getChildAt(i);
			un_ll.setBackgroundColor(white);
		}
		// 当前选择的点颜色高亮
		v.setBackgroundColor(gray);
	}

	class PointAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Standard> points;

		public PointAdapter(Context context, ArrayList<Standard> points) {
			this.inflater = LayoutInflater.from(context);
			this.points = points;
		}

		@Override
		public int getCount() {
			return points.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, the same as getItemId; getView reads the Standard itself from
			// points.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing v, so no listener or text
			// from another point carries over.
			v = inflater.inflate(R.layout.list_item_point, null);
			Standard obj = points.get(position);

			TextView tvIndex = (TextView) v.findViewById(R.id.item_point_index);
			tvIndex.setText((position + 1) + ".");

			EditText etAbs = (EditText) v.findViewById(R.id.item_point_abs);
			etAbs.setText(obj.getAbs() + "");

			EditText etCct = (EditText) v.findViewById(R.id.item_point_cct);
			etCct.setText(obj.getCons() + "");

			// 设置 EditText 不可编辑
			etCct.setFocusable(false);
			etCct.setFocusableInTouchMode(false);
			etAbs.setFocusable(false);
			etAbs.setFocusableInTouchMode(false);

			v.setOnLongClickListener(new View.OnLongClickListener() {@Override
			public boolean onLongClick(View thisView) {
				onItemPointSelected(thisView, position);
				// Returning false leaves the long press unconsumed, so other long-click handling
				// for the row can still run.
				return false;
			}
			});
			return v;
		}
	}
}
