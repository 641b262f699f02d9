/*
 * Shows a chart of stored battery level and temperature over a chosen time window, with controls
 * for tracking, export and entry count. Choosing a range sets selectedTimeFrame and calls
 * loadChart, which reads rows between startTime and endTime from BatteryStateDBAdapter on a worker
 * thread and fills two TimeSeries. It then builds or repaints the GraphicalView on the UI thread.
 * A Handler registered with BatteryStateService reloads the chart, or defers the reload to
 * onResume through updateOnResume. isChartLoading lets only one load run; a load clears it when it
 * ends or fails with a RuntimeException, and until then later loads are skipped.
 */
package club.ixnezo.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import club.ixnezo.App;
import club.ixnezo.R;
import club.ixnezo.state.BatteryStateDBAdapter;
import club.ixnezo.state.BatteryStateService;
import club.ixnezo.utils.Util;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import timber.log.Timber;

public class StatisticFragment extends Fragment {

	private static final String TAG = "StatisticFragment";

	/**
	 * Opened in onCreate and closed in onDestroy, so it outlives each view created between them.
	 */
	private BatteryStateDBAdapter dbAdapter;

	/**
	 * Window bounds in Unix seconds, rewritten by setTimeFrame on each load; selectedTimeFrame
	 * holds a spinner position matching a TIMEFRAME_ constant.
	 */
	private int startTime, endTime, selectedTimeFrame = TIMEFRAME_DAY;
	/**
	 * Replaced on each load; the update path keeps dataset, renderer and chartView and swaps only
	 * these series in.
	 */
	private TimeSeries seriesState, seriesTemp;
	private XYSeriesRenderer seriesRendererState, seriesRendererTemp;
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	private GraphicalView chartView;

	/**
	 * Values equal spinner positions in spinnerValues, so position 2 selects TIMEFRAME_WEEK.
	 */
	private final static int TIMEFRAME_DAY = 0, TIMEFRAME_3_DAYS = 1, TIMEFRAME_WEEK = 2, TIMEFRAME_2_WEEKS = 3,
			TIMEFRAME_MONTH = 4;
	private LinearLayout chartContainer;
	/**
	 * updateOnResume records a state change that arrived while the fragment was hidden or
	 * detached.
	 */
	private boolean isChartLoading = false, updateOnResume = false;
	/**
	 * Created with the no-argument constructor in onCreateView, so it is bound to the main thread
	 * and handles messages there.
	 */
	private Handler batteryStateHandler;
	private SharedPreferences prefs;

	/**
	 * String resource ids whose order defines the TIMEFRAME_ values.
	 */
	private Integer[] spinnerValues = {
			R.string.chart_label_day, R.string.chart_label_3_days, R.string.chart_label_week, R.string.chart_label_2_weeks,
			R.string.chart_label_month,

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbAdapter = new BatteryStateDBAdapter(getActivity());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View v = inflater.inflate(R.layout.fragment_statistic, container, false);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		chartContainer = (LinearLayout) v.findViewById(R.id.chart);

		Spinner timeSpinner = (Spinner) v.findViewById(R.id.timeSpinner);
		// Both the closed spinner and its dropdown use getCustomView: range label on the left,
		// axis unit on the right.
		timeSpinner.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.chart_dropdown_item, spinnerValues) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getCustomView(position, convertView, parent);
			}

			public View getCustomView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when one is supplied and inflates only otherwise.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(R.layout.chart_dropdown_item, parent, false);
				}

				((TextView) convertView.findViewById(R.id.textLeft)).setText(spinnerValues[position]);
				((TextView) convertView.findViewById(R.id.textRight)).setText(
						position == TIMEFRAME_DAY ? R.string.chart_unit_hour : R.string.chart_unit_day);

				return convertView;
			}
		});
		timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// If a load is already running, loadChart returns at once and this selection is
				// not drawn by it.
				selectedTimeFrame = position;
				loadChart();
			}
		});

		ToggleButton trackOnOffBtn = (ToggleButton) v.findViewById(R.id.trackOnOffBtn);
		// Tracking counts as on when the preference has never been written.
		trackOnOffBtn.setChecked(prefs.getBoolean(App.PREFS_KEY_TRACK_BATTERY_STATE(), true));
		trackOnOffBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle has already flipped its state when onClick runs, so the new value is
				// saved.
				boolean isChecked = ((ToggleButton) v).isChecked();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(App.PREFS_KEY_TRACK_BATTERY_STATE(), isChecked);
				editor.apply();
			}
		});

		final Button btnExport = (Button) v.findViewById(R.id.exportBtn);
		btnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogOnDeniedPermissionListener permissionDialogListener = DialogOnDeniedPermissionListener.Builder
						.withContext(getContext()).withTitle(R.string.permission_title_storage)
						.withMessage(R.string.permission_msg_storage_csv).withButtonText(android.R.string.ok)
						.withIcon(R.drawable.ic_launcher).build();

				// The composite forwards each result to both listeners: a grant starts the export,
				// a denial lets the dialog listener show its dialog.
				Dexter.withActivity(getActivity()).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.withListener(new CompositePermissionListener(new PermissionListener() {
							@Override
							public void onPermissionGranted(PermissionGrantedResponse response) {
								exportTablesToCSV(btnExport);
							}

							@Override
							public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
							}

							@Override
							public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest,
																		   PermissionToken permissionToken) {
							}
						}, permissionDialogListener)).check();
			}
		});

		v.findViewById(R.id.checkUpdateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.openAppInPlayStore(getActivity());
			}
		});

		// A state change reloads the chart only while the fragment is added and visible; otherwise
		// updateOnResume makes onResume reload it.
		batteryStateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == BatteryStateService.MESSAGE_BATTERY_STATE_CHANGED) {
					Timber.d("isAdded:" + StatisticFragment.this.isAdded() + ", isVisible:" + StatisticFragment.this.isVisible());
					if (StatisticFragment.this.isAdded()) {
						if (StatisticFragment.this.isVisible()) {
							loadChart();
						} else {
							updateOnResume = true;
						}
					} else {
						updateOnResume = true;
					}
				} else if (msg.what == BatteryStateService.MESSAGE_DB_INSERTION) {
					if (StatisticFragment.this.isAdded() && StatisticFragment.this.isVisible()) {
						updateDBEntryCount(v, (Long) msg.obj);
					}
				}
			}
		};
		// Paired with the unregister in onDestroyView, since the handler refers to view v.
		BatteryStateService.registerBatteryStateHandler(batteryStateHandler);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// new chart view each time activity is created
		chartView = null;
		// With chartView cleared, update is false, so loadChart attaches a fresh GraphicalView.
		loadChart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Catches up on counts missed while insertion messages were ignored.
		updateDBEntryCount(getView(), BatteryStateService.getTrackingEntriesCount());

		// reset the chart view, if the chart data is missing
		if (seriesState == null || dataset == null || renderer == null) {
			// A running load sets these fields itself, so the view is dropped only when no load is
			// in progress.
			if (!isChartLoading) {
				chartView = null;
			}
		}

		// if chart state changed during pause, new chart needs to be loaded
		if (updateOnResume || chartView == null) {
			loadChart();
		} else {
			// Data is still current, so only a redraw is needed.
			chartView.repaint();
		}
	}

	private void loadChart() {
		if (isChartLoading) {
			return;
		}
		isChartLoading = true;

		// determine loading type
		final boolean update = chartView != null && seriesState != null && dataset != null && renderer != null;

		// update is fixed before the thread starts; it is true only when a view and its data
		// exist, so dataset and renderer are reused.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// create datasets
					seriesState = new TimeSeries(getResources().getString(R.string.chart_legend_battery_state));
					seriesTemp = new TimeSeries(getResources().getString(R.string.chart_legend_temperature));

					// The unit is stored as a string; values above 1 select Fahrenheit, so the
					// default "1" means Celsius and "2" Fahrenheit.
					final boolean isFahrenheit = Integer.valueOf(prefs.getString(App.PREFS_KEY_TEMP_UNIT(),
								"1")) > 1;

					// Sets startTime and endTime on this worker thread before the query uses them.
					setTimeFrame();

					Cursor c = dbAdapter.getBatteryStateEntries(startTime, endTime,
							new String[]{
									"time",
									"level",
									"temp"
							});
					if (c != null) {
						while (c.isClosed() == false && c.moveToNext()) {
							// Stored times are seconds and Date takes milliseconds, so a stored
							// 3600 becomes 3,600,000 ms.
							seriesState.add(
									new Date(c.getLong(c.getColumnIndex("time")) * 1000),
									c.getInt(c.getColumnIndex("level"))
							);
							seriesTemp.add(
									new Date(c.getLong(c.getColumnIndex("time")) * 1000),
									isFahrenheit ?
											Util.celsiusToFahrenheit(c.getInt(c.getColumnIndex("temp"))) :
											c.getInt(c.getColumnIndex("temp"))
							);
						}
						c.close();
					}

					// if chart should be updated, just update the dataset, otherwise create everything new
					if (update) {
						// Empties the reused dataset before the new series are added below.
						dataset.clear();
					} else {
						// create datasets and needed renderer
						dataset = new XYMultipleSeriesDataset();
						// Two scales, with the state renderer at index 0 and temperature at 1,
						// matching the dataset indices used below.
						renderer = new XYMultipleSeriesRenderer(2);

						seriesRendererState = new XYSeriesRenderer();
						seriesRendererTemp = new XYSeriesRenderer();

						renderer.addSeriesRenderer(0, seriesRendererState);
						renderer.addSeriesRenderer(1, seriesRendererTemp);

						adjustRenderer();
					}

					// set min/max values for x and y axis
					renderer.setXAxisMin(startTime * 1000d);
					renderer.setYAxisMin(0, 0);
					// Only scale 0 gets Y limits: 0 to 105, or 0 to 120 when Fahrenheit is
					// selected.
					renderer.setYAxisMax(isFahrenheit ? 120 : 105, 0);

					dataset.addSeries(0, seriesState);
					dataset.addSeries(1, seriesTemp);

					// If the fragment is detached, the loaded data is kept and only the flag is
					// cleared.
					if (isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getView() != null) {
									getView().findViewById(R.id.chartLegendBatteryState).setVisibility(View.VISIBLE);

									getView().findViewById(R.id.chartLegendTemperature).setVisibility(View.VISIBLE);
									((TextView) getView().findViewById(R.id.chartLegendTemperature))
											.setText(getResources().getString(
													R.string.chart_legend_temperature,
													isFahrenheit ? getResources().getString(R.string.unit_temp_fahrenheit) :
															getResources().getString(R.string.unit_temp_celsius)));

									// Time labels use HH:mm for the one-day window and dd.MM for
									// longer ones.
									if (update) {
										chartView.repaint();
										((TimeChart) chartView.getChart()).setDateFormat(
												selectedTimeFrame == TIMEFRAME_DAY ? "HH:mm" : "dd.MM");
									} else {
										chartView = ChartFactory.getTimeChartView(getActivity(),
												dataset, renderer,
												selectedTimeFrame == TIMEFRAME_DAY ? "HH:mm" : "dd.MM");

										DisplayMetrics metrics = new DisplayMetrics();
										getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

										// The chart is square unless height over width is under
										// 4/3, then it is two thirds of the width: 1080x1920
										// (ratio 1.78) gives 1080 pixels, 1200x1500 (ratio 1.25)
										// gives 800.
										int height = metrics.widthPixels;
										if (((float) metrics.heightPixels / (float) metrics.widthPixels) < 4f / 3f) {
											height = (int) (metrics.widthPixels * (2d / 3d));
										}

										// Drops any chart from an earlier view before adding the
										// new one.
										chartContainer.removeAllViews();
										chartContainer.addView(
												chartView,
												new ViewGroup.LayoutParams(
														ViewGroup.LayoutParams.MATCH_PARENT,
														height
												)
										);
									}
								}

								// Cleared on the UI thread after chartView is touched, so no new
								// load starts while this one still uses it.
								isChartLoading = false;
							}
						});
					} else {
						isChartLoading = false;
					}

				} catch (RuntimeException e) {
					// Resetting the flag lets a later call load the chart again.
					Timber.d(e, "loadChart failed");
					// free memory, so that the chart can be loaded again later
					System.gc();
					isChartLoading = false;
				}

			}
		};

		// we need a try-catch around the thread call to catch any outOfMemory exceptions
		// so that we can use the graph again on a later point in time
		try {
			// If the thread cannot start, its runnable never clears the flag, so it is cleared
			// here.
			new Thread(r).start();
		} catch (OutOfMemoryError | Exception e) {
			System.gc();
			isChartLoading = false;
		}
	}

	/**
	 * Sets the timeframe for the chart depending on the selected range
	 */
	private void setTimeFrame() {
		Calendar date = Calendar.getInstance();
		endTime = (int) (date.getTimeInMillis() / 1000);
		// Each case subtracts hours: 24, 72, 168 (7 days), 336 (14 days) or 720 (30 days); an
		// unmatched value leaves startTime equal to endTime.
		switch (selectedTimeFrame) {
			case TIMEFRAME_DAY:
				date.add(Calendar.HOUR, -24);
				break;
			case TIMEFRAME_3_DAYS:
				date.add(Calendar.HOUR, -72);
				break;
			case TIMEFRAME_WEEK:
				date.add(Calendar.HOUR, -168);
				break;
			case TIMEFRAME_2_WEEKS:
				date.add(Calendar.HOUR, -336);
				break;
			case TIMEFRAME_MONTH:
				date.add(Calendar.HOUR, -720);
				break;
		}
		startTime = (int) (date.getTimeInMillis() / 1000);
	}

	/**
	 * Runs only on the full-build path, after renderer and both series renderers exist; zoom and
	 * pan are off and the chart legend is hidden in favour of the layout's legend views.
	 */
	private void adjustRenderer() {
		// general
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(getResources().getColor(R.color.chart_transparent));
		renderer.setAxesColor(Color.DKGRAY);

		// labels
		renderer.setXLabelsColor(getResources().getColor(R.color.font_color_divider));
		renderer.setYLabelsColor(0, getResources().getColor(R.color.font_color_divider));
		renderer.setYLabelsColor(1, getResources().getColor(R.color.font_color_divider));
		renderer.setGridColor(getResources().getColor(R.color.chart_grid_color));
		renderer.setYLabels(6);

		renderer.setLabelsTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_chart_labels));
		renderer.setLegendTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_chart_labels));

		// grid
		renderer.setShowGridX(true);
		renderer.setShowGridY(true);

		// margins
		renderer.setMargins(new int[]{
				getResources().getDimensionPixelSize(R.dimen.chart_margin_top),
				getResources().getDimensionPixelSize(R.dimen.chart_margin_left),
				getResources().getDimensionPixelSize(R.dimen.chart_margin_bottom),
				getResources().getDimensionPixelSize(R.dimen.chart_margin_right)
		});

		// alignment
		renderer.setYLabelsAlign(Paint.Align.LEFT, 0);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);

		// padding
		renderer.setYLabelsPadding(getResources().getDimensionPixelSize(R.dimen.chart_horizontal_padding_y_label));
		renderer.setYLabelsVerticalPadding(
				getResources().getDimensionPixelSize(R.dimen.chart_vertical_padding_y_label));
		renderer.setXLabelsPadding(getResources().getDimensionPixelSize(R.dimen.chart_padding_x_label));

		// legend
		renderer.setShowLegend(false);

		// anti alias
		renderer.setAntialiasing(true);

		// disable zooming and panning
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);

		// line for battery state
		seriesRendererState.setColor(getResources().getColor(R.color.state_chart_line_color));
		seriesRendererState.setLineWidth(getResources().getDimensionPixelSize(R.dimen.chart_line_width));
		// fill color for battery state
		XYSeriesRenderer.FillOutsideLine fillOutsideLine = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
		fillOutsideLine.setColor(getResources().getColor(R.color.state_chart_fill_below_color));
		seriesRendererState.addFillOutsideLine(fillOutsideLine);

		// line temp
		seriesRendererTemp.setColor(getResources().getColor(R.color.temp_chart_line_color));
		seriesRendererTemp.setLineWidth(getResources().getDimensionPixelSize(R.dimen.chart_line_width));
		// fill color for temp
		XYSeriesRenderer.FillOutsideLine fillOutsideLineTemp = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
		fillOutsideLineTemp.setColor(getResources().getColor(R.color.temp_chart_fill_below_color));
		seriesRendererTemp.addFillOutsideLine(fillOutsideLineTemp);
	}

	@Override
	public void onDestroyView() {
		// Stops the service from delivering messages that would touch the old view.
		BatteryStateService.unregisterBatteryStateHandler(batteryStateHandler);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (dbAdapter != null) {
			dbAdapter.close();
		}

		super.onDestroy();
	}

	/**
	 * v must be the fragment's root view holding textDbEntriesCount.
	 */
	private void updateDBEntryCount(View v, long entries) {
		((TextView) v.findViewById(R.id.textDbEntriesCount)).setText(
				getResources().getString(R.string.text_db_entries_count, entries));
	}

	/**
	 * Asynchronously export all database entries into csv files
	 */
	private void exportTablesToCSV(final Button btnExport) {
		// Disabled until the result is posted back, so a second tap cannot start a parallel
		// export.
		btnExport.setEnabled(false);
		// Taken now: the fragment may be detached by the time the export ends.
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean result = Util.exportTablesToCSV(context);
				if (btnExport != null) {
					// post runs the toast and re-enabling on the UI thread.
					btnExport.post(new Runnable() {
						@Override
						public void run() {
							if (result) {
								Toast.makeText(context, context.getResources().getString(
										R.string.toast_csv_export_success, "/com.lanriro.ixnezo"),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(context, R.string.toast_csv_export_failed,
										Toast.LENGTH_SHORT).show();
							}
							btnExport.setEnabled(true);
						}
					});
				}
			}
		}).start();
	}

}
