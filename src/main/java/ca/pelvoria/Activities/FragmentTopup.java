/*
 * Drives a mobile top-up screen that switches between a recent-transactions list and a top-up
 * form. A recipient number can be typed, picked from contacts or copied from a history row; a
 * debounced lookup then fetches operators, fills the operator spinner and swaps the list for the
 * form. Picking an operator builds fixed-amount buttons or a min–max text field, and each amount
 * change recomputes the recipient amount. The history list comes from a loader over the local
 * TopupHistory store, which also refreshes that store from the server. The screens share state
 * through MobileTopup statics (newTransactionDone, activeTopup and the operator list) and
 * GlobalValues.TOPUP_HISTORY_UPDATE_TIME.
 */
package ca.pelvoria.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.pelvoria.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evviVel.Controllers.FireBase_Analytics;
import evviVel.Controllers.MobileTopup;
import evviVel.Controllers.PageManager;
import evviVel.Database.TopupHistory;
import evviVel.Objects.GlobalValues;
import evviVel.Preferences.Lang;
import evviVel.Preferences.UiColors;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;
import evviVel.Utilities.ViewUtils;

/**
 * Serves as its own history-row click listener, as the loader callbacks for loader id 0 and as the
 * contact-picker callback target, so each of those flows lands back in this fragment's methods.
 */
public class FragmentTopup extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, FragmentContactPickerDialog.ContactPickerListener {

	/**
	 * Stays true from onCreateView until the next onResume, which uses it to run the one-time
	 * setup: clear the number, clear activeTopup, create the adapter and start the loader.
	 */
	Boolean FirstExecution = true;
	/**
	 * Set in onCreateView so anonymous listeners, where this is the listener, can pass the
	 * fragment as picker target or loader callbacks.
	 */
	private FragmentTopup _instance = null;
	private TransactionsAdapter transactionsAdapter;
	/**
	 * Rebuilt by amountChangeListener each time a valid amount is entered; it holds the number,
	 * amount and operator that produced the recipient amount on screen.
	 */
	private MobileTopup.TopupDetails currentTopup;
	/**
	 * Set only by setCurrentOperator; the amount listener and both button listeners read its
	 * fields, so an operator must be chosen before they run.
	 */
	private MobileTopup.MobileOperator selectedOperator;
	/**
	 * Debounce timer for the number field; each keystroke cancels the previous one, and onPause
	 * cancels any pending one.
	 */
	Timer timerPhoneChanged;
	/**
	 * Shared by the operator lookup, the loader and the send task; whichever shows a dialog last
	 * replaces the reference that the others later dismiss.
	 */
	private ProgressDialog progDialog;


	// User Interface Objects
	TextView lblSendRecharge;
	TextView lblRecentReansactions;
	TextView lblAmountToSend;
	TextView lblCapRecipientAmount;
	TextView lblRecipientAmount;
	TextView lblResult;

	TextInputLayout tlTopupNumber;
	TextInputLayout tlSendAmount;
	TextInputEditText txtTopupNumber;
	TextInputEditText txtSendAmount;
	LinearLayout ll_RecentTransactions;
	LinearLayout ll_TopupInfo;
	LinearLayout ll_TopupDetails;
	GridLayout gl_AmountOptions;
	ListView lstRecentTransactions;
	SwipeRefreshLayout pullRefreshTransactions;
	Button btnSend;
	Button btnProceed;
	ImageButton btnContactPicker;
	Spinner spnOperator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared on creation so the first history load goes to the server only when the store is
		// empty or stale, not because of an old flag.
		MobileTopup.newTransactionDone = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_topup, null);
		PageManager.setTitle(Lang.TOPUP_HEADING);
		_instance = this;

		lblSendRecharge = (TextView) v.findViewById(R.id.lblSendRecharge);
		lblRecentReansactions = (TextView) v.findViewById(R.id.lblRecentReansactions);
		lblAmountToSend = (TextView) v.findViewById(R.id.lblAmountToSend);
		lblCapRecipientAmount = (TextView) v.findViewById(R.id.lblCapRecipientAmount);
		lblRecipientAmount = (TextView) v.findViewById(R.id.lblRecipientAmount);
		lblResult = (TextView) v.findViewById(R.id.lblResult);

		tlTopupNumber = (TextInputLayout) v.findViewById(R.id.tlTopupNumber);
		tlSendAmount = (TextInputLayout) v.findViewById(R.id.tlSendAmount);
		txtTopupNumber = (TextInputEditText) v.findViewById(R.id.txtTopupNumber);
		txtSendAmount = (TextInputEditText) v.findViewById(R.id.txtSendAmount);
		ll_RecentTransactions = (LinearLayout) v.findViewById(R.id.llRecentTransactions);
		ll_TopupInfo = (LinearLayout) v.findViewById(R.id.ll_TopupInfo);
		ll_TopupDetails = (LinearLayout) v.findViewById(R.id.ll_TopupDetails);
		gl_AmountOptions = (GridLayout) v.findViewById(R.id.gl_AmountOptions);
		lstRecentTransactions = (ListView) v.findViewById(R.id.lstRecentTransactions);
		pullRefreshTransactions = (SwipeRefreshLayout) v.findViewById(R.id.pullRefreshTransactions);
		btnSend = (Button) v.findViewById(R.id.btnSend);
		btnProceed = (Button) v.findViewById(R.id.btnProceed);
		btnContactPicker = (ImageButton) v.findViewById(R.id.btnContactPicker);
		spnOperator = (Spinner) v.findViewById(R.id.spnOperator);

		LinearLayout ll_Background = (LinearLayout) v.findViewById(R.id.ll_Background);
		ll_Background.setBackgroundColor(UiColors.getColor(UiColors.CANVAS));
		lblRecentReansactions.setBackgroundColor(UiColors.getColor(UiColors.SUB_TITLE));
		ViewUtils.setBackgroundTint(btnSend, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);
		ViewUtils.setBackgroundTint(btnProceed, UiColors.getColor(UiColors.INPUT_BUTTON), PorterDuff.Mode.SRC_ATOP);

		lblSendRecharge.setText(Lang.TOPUP_LBL_SENDTO);
		lblRecentReansactions.setText(Lang.TOPUP_LBL_RECENTTRANS);
		tlTopupNumber.setHint(Lang.TOPUP_LBL_RECEPIENTNO);
		lblAmountToSend.setText(Lang.TOPUP_LBL_SENDERAMOUNT);
		lblCapRecipientAmount.setText(Lang.TOPUP_LBL_RECEPIENTAMOUNT);

		// Starts in list mode with the info, details and result views hidden until a number lookup
		// succeeds.
		displayHistory(true);

		lstRecentTransactions.setOnItemClickListener(this);
		// Reset here because a recreated view has fresh widgets, so onResume must rebuild the
		// adapter and reattach the loader for it.
		FirstExecution = true;
		txtTopupNumber.addTextChangedListener(topupNumberChangeListener);
		txtSendAmount.addTextChangedListener(amountChangeListener);

		btnContactPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing the fragment makes the picker report back through
				// onContactPhoneSelection.
				PageManager.showContactPicker(_instance, "Contact_Picker");
			}
		});

		btnSend.setOnClickListener(btnSendClickListener);
		btnSend.setVisibility(View.GONE);	// Disable for now.
		btnProceed.setOnClickListener(btnProceedClickListener);

		pullRefreshTransactions.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The flag makes loadInBackground call the server even when local data is fresh;
				// restartLoader drops the old loader and builds a new one through onCreateLoader.
				MobileTopup.newTransactionDone = true;
				getLoaderManager().restartLoader(0, null, _instance);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (FirstExecution) {
			Logging.logDebug("FragmentTopup.onResume", "Resuming View First time");
			FireBase_Analytics.setScreen(getActivity(), "Topup", this.getClass().getSimpleName());
			FirstExecution = false;
			txtTopupNumber.setText("");
			MobileTopup.activeTopup = null;
			// No cursor and empty mappings because rows are bound by hand in bindView; the cursor
			// arrives later through onLoadFinished.
			transactionsAdapter = new TransactionsAdapter(getActivity(), R.layout.list_row_topups, null, new String[]{}, null, 0);
			lstRecentTransactions.setAdapter(transactionsAdapter);
			// Reuses an existing loader with id 0 if one survives, otherwise calls onCreateLoader.
			getLoaderManager().initLoader(0, null, this);
		} else if (GlobalValues.TOPUP_HISTORY_UPDATE_TIME < System.currentTimeMillis() - 1800000L) {
			Logging.logDebug("FragmentTopup.onResume", "Restarting Loader");
			// Refresh transaction List after at least 30 minutes.
			getLoaderManager().restartLoader(0, null, this);
		} else {
			Logging.logDebug("FragmentTopup.onResume", "Nothing to do");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops a pending lookup so it does not start after the fragment has left the foreground.
		if (timerPhoneChanged != null) {
			timerPhoneChanged.cancel();
		}
	}

	@Override
	public void onContactPhoneSelection(String contactName, String selectedNo) {
		if (selectedNo != null && !selectedNo.isEmpty()) {
			// Order matters: "+15145550000" becomes "15145550000", while "+447700900123" becomes
			// "011447700900123"; replacing "+" first would turn the first case into "0111…".
			// Setting the text fires topupNumberChangeListener, which starts the operator lookup.
			this.txtTopupNumber.setText(selectedNo.replace("+1", "1").replace("+", "011"));
		}
		Logging.logDebug("FragmentTopup.onContactPhoneSelection", "Selected number is... " + selectedNo);
	}

	/**
	 * true shows the list and hides the info, details and result views; false shows the info panel
	 * and clears the result, leaving the details panel's visibility to the operator spinner
	 * listener.
	 */
	protected void displayHistory(Boolean showHistory) {
		if (showHistory) {
			ll_RecentTransactions.setVisibility(View.VISIBLE);
			ll_TopupInfo.setVisibility(View.GONE);
			ll_TopupDetails.setVisibility(View.GONE);
			lblResult.setVisibility(View.GONE);
		} else {
			ll_RecentTransactions.setVisibility(View.GONE);
			ll_TopupInfo.setVisibility(View.VISIBLE);
			lblResult.setText("");
		}
	}

	/**
	 * Reached from the number debounce on the UI thread. The current number text is looked up on
	 * the thread pool; a non-null result switches to form mode, while null restores the list and
	 * shows MobileTopup.LastFailureResult.
	 */
	protected void initiateTopup() {
		if (Network.isConnected()) {

			new AsyncTask<String, Void, List<MobileTopup.MobileOperator>>() {
				@Override
				protected void onPreExecute() {
					progDialog = Utils.showProgress(getContext());
				}

				@Override
				protected List doInBackground(String... strings) {
					return MobileTopup.findOperator(strings[0]);
				}

				@Override
				protected void onPostExecute(List result) {
					// Skips UI work if the fragment was detached during the lookup, but the
					// progress dialog is still dismissed below.
					if (getActivity() != null) {
						// If server returns something.
						if (result != null) {
							// Spinner rows come from MobileTopup.getOperatorNames(), not from the
							// returned list, and setCurrentOperator reads
							// MobileTopup.getOperatorAt, so rows and operators share MobileTopup's
							// state.
							ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, MobileTopup.getOperatorNames());
							spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spnOperator.setAdapter(spinnerAdapter);
							// The listener decides from the row count and selected position
							// whether the details panel opens and which operator it maps to.
							spnOperator.setOnItemSelectedListener(AdapterSelectionListener);
							displayHistory(false);
						} else {
							// Fallback to previous screen
							displayHistory(true);
							Utils.showDialog(FragmentTopup.this.getContext(), Lang.TOPUP_MSG_FAILEDTOLOADOPERATORS + "\n\n" + MobileTopup.LastFailureResult);
						}
					}
					if (progDialog.isShowing()) {
						progDialog.dismiss();
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txtTopupNumber.getText().toString());

		} else {
			Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);
		}
	}

	/**
	 * Clearing the amount fires amountChangeListener, which blanks the recipient amount, and the
	 * grid is emptied before new buttons are added. With 12 fixed amounts the grid gets 4 columns
	 * and 3 rows; with 6 it gets 3 columns and 2 rows.
	 */
	protected void setCurrentOperator(int position) {
		// Update the current operator based on selection.
		selectedOperator = MobileTopup.getOperatorAt(position);
		txtSendAmount.setText("");
		gl_AmountOptions.removeAllViews();
		// If list of fixed amounts returned.
		if (selectedOperator.FixedAmounts != null && selectedOperator.FixedAmounts.length > 0) {
			tlSendAmount.setVisibility(View.GONE);
			gl_AmountOptions.setColumnCount(selectedOperator.FixedAmounts.length > 9 ? 4 : 3);
			// Do Column layout dynamically. 3 for for 9 or less.
			for (float amount : selectedOperator.FixedAmounts) {
				// Weight 1 on both specs with width 0 lets every column take an equal share of the
				// grid width.
				GridLayout.LayoutParams param = new GridLayout.LayoutParams(
						GridLayout.spec(GridLayout.UNDEFINED, 1f),
						GridLayout.spec(GridLayout.UNDEFINED, 1f));
				param.width = 0;
				param.height = Utils.Dp2Pixels(35);
				Button btn = new Button(getContext());
				btn.setText(Utils.toCurrency(amount, true));
				// The tag holds the float amount; amountButtonListener copies its text, for
				// example 10.0f as "10.0", into the amount field.
				btn.setTag(amount);
				btn.setLayoutParams(param);
				ViewUtils.setBackgroundTint(btn, UiColors.getColor(UiColors.LOGIN_BUTTON), PorterDuff.Mode.SRC_ATOP);
				// Set Button Text size to medium.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					btn.setTextAppearance(android.R.style.TextAppearance_Medium_Inverse);
				} else {
					btn.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium_Inverse);
				}
				// A minimum height of 1 and zero padding let the 35 dp height take effect instead
				// of the button's default minimum size.
				btn.setMinimumHeight(1);
				btn.setPadding(0, 0, 0, 0);
				btn.setOnClickListener(amountButtonListener);
				gl_AmountOptions.addView(btn);
			}
		} else {
			tlSendAmount.setVisibility(View.VISIBLE);
			// Each %Ns width is at least one character, so the four parts are joined with single
			// spaces. The hint is also appended to the invalid-amount toasts.
			String amtHint = String.format("%1s %2s %3s %4s", Lang.TOPUP_LBL_BETWEEN, Utils.toCurrency(selectedOperator.MinAmount, true), Lang.TOPUP_LBL_AND, Utils.toCurrency(selectedOperator.MaxAmount, true));
			tlSendAmount.setHint(amtHint);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Logging.logDebug("FragmentTopup.onCreateLoader", "Creating Loader");
		// Runs for the first initLoader and for every restartLoader; onLoadFinished dismisses the
		// dialog.
		progDialog = Utils.showProgress(getContext());
		return new TopupHistoryLoader(getContext());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Logging.logDebug("FragmentTopup.onLoadFinished", "Loader finished Loading");
		// swapCursor does not close the old cursor; the loader closes it in deliverResult.
		transactionsAdapter.swapCursor(data);
		if (progDialog.isShowing()) {
			progDialog.dismiss();
		}
		if (pullRefreshTransactions.isRefreshing()) {
			pullRefreshTransactions.setRefreshing(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Logging.logDebug("FragmentTopup.onLoaderReset", "Loader reset!");
		// Drops the adapter's reference because the loader is about to close that cursor.
		transactionsAdapter.swapCursor(null);
	}

	/**
	 * Static, so it keeps no reference to the fragment. It owns the cursor it delivers and closes
	 * it when that cursor is replaced, reset or cancelled.
	 */
	public static class TopupHistoryLoader extends AsyncTaskLoader<Cursor> {
		private Cursor mTopupHistory;
		private TopupHistory localDb;

		public TopupHistoryLoader(Context context) {
			super(context);
			Logging.logDebug("FragmentTopup.TopupHistoryLoader.Constructor", "Loader Instantiated");
		}

		@Override
		protected void onStartLoading() {
			Logging.logDebug("FragmentTopup.TopupHistoryLoader.onStartLoading", "Starting to Load");
			// Fetched before any forceLoad so loadInBackground always has the store to read.
			localDb = TopupHistory.getInstance(getContext());
			// Check to see whether the data is present.
			if (mTopupHistory != null) {
				Logging.logDebug("FragmentTopup.TopupHistoryLoader.onStartLoading", "Delivering previously loaded data to the client...");
				deliverResult(mTopupHistory);
			}
			// takeContentChanged also clears the pending content-change flag, so a change triggers
			// exactly one reload.
			if (takeContentChanged() || mTopupHistory == null) {
				forceLoad();
			}
		}

		// Handles the Asynchronous loading of the Cursor.
		@Override
		public Cursor loadInBackground() {
			// Runs on the loader's worker thread, so the server refresh and the database query
			// stay off the UI thread.
			int storedCount = localDb.getCount();
			Logging.logDebug("FragmentTopup.TopupHistoryLoader.loadInBackground", "Loading Cursor! Existing records:" + storedCount);
			// If no previous data was stored, or a user-initiated update was requested.
			if (storedCount == 0
					|| MobileTopup.newTransactionDone
					|| GlobalValues.TOPUP_HISTORY_UPDATE_TIME < System.currentTimeMillis() - 1800000L) {
				updateFromServer();
				// Cleared after the refresh so later loads read only local data until a new
				// transaction or a pull-to-refresh sets it again.
				MobileTopup.newTransactionDone = false;
			}
			// Return the Cursor.
			return localDb.List();
		}

		// Overridden to ensure that Cursor is returned in a correct state.
		@Override
		public void deliverResult(Cursor data) {
			if (isReset()) {
				Logging.logDebug("FragmentTopup.TopupHistoryLoader.deliverResult", "Warning! An async query came in while the Loader was reset!");
				if (data != null) {
					data.close();
				}
				return;
			}
			// Keep a reference to the old data set so that the old data set can be closed if needed.
			Cursor oldTopupHistory = mTopupHistory;
			mTopupHistory = data;
			// When stopped, the cursor is only cached; onStartLoading delivers it on the next
			// start.
			if (isStarted()) {
				super.deliverResult(mTopupHistory);
			}
			// The old cursor is kept open when it is the same object being redelivered, which
			// happens when onStartLoading passes mTopupHistory back in.
			if (oldTopupHistory != null && oldTopupHistory != data && !oldTopupHistory.isClosed()) {
				oldTopupHistory.close();
			}
		}

		@Override
		protected void onStopLoading() {
			// A cursor from a cancelled load is passed to onCanceled, which closes it.
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			if (mTopupHistory != null && !mTopupHistory.isClosed()) {
				mTopupHistory.close();
			}
			// Nulled so the next onStartLoading forces a fresh load.
			mTopupHistory = null;
		}

		@Override
		public void onCanceled(Cursor data) {
			super.onCanceled(data);
			if (data != null && !data.isClosed()) {
				data.close();
			}
		}

		private void updateFromServer() {
			// Runs on the loader thread inside loadInBackground.
			localDb.updateFromServer();
			// Identify any new contacts within server result.
			if (localDb.getCount() > 0) updateContactsInBackground();
		}

		/**
		 * Runs the contact update on a separate pool task, then calls forceLoad on the main thread
		 * so the list reloads with the new names. That second load calls the server again only if
		 * loadInBackground's conditions still hold.
		 */
		public void updateContactsInBackground() {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					Logging.logDebug("FragmentTopup.TopupHistoryLoader.updateContactsInBackground.doInBackground", "Starting to update contacts!");
					localDb.updateContacts();
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					Logging.logDebug("FragmentTopup.TopupHistoryLoader.updateContactsInBackground.onPostExecute", "Contacts Updated!");
					forceLoad();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	TextWatcher topupNumberChangeListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Each keystroke cancels the pending lookup, so only the last edit within 750 ms
			// triggers one.
			if (timerPhoneChanged != null) {
				timerPhoneChanged.cancel();
			}
			// At least 10 characters are needed; "5145550000" schedules a lookup, while shorter
			// input returns to the list.
			if (s.length() > 9) {
				timerPhoneChanged = new Timer();
				timerPhoneChanged.schedule(new TimerTask() {
					@Override
					public void run() {
						// The task runs on the Timer's own thread, so it checks the fragment is
						// still attached and posts the UI work to the main thread.
						if (FragmentTopup.this.getActivity() != null) {
							FragmentTopup.this.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The field is read again at fire time rather than trusting s,
									// then checked against Utils.PATTERN_PHONE_NO before any
									// network call.
									if (txtTopupNumber.getText().toString().matches(Utils.PATTERN_PHONE_NO)) {
										initiateTopup();
									} else {
										displayHistory(true);
									}
								}
							});
						}
					}
				}, 750);
			} else {
				displayHistory(true);
			}
		}
	};

	TextWatcher amountChangeListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Calculate transaction amount for the selected amount.
			try {
				if (FragmentTopup.this.getActivity() != null) {
					if (s.length() > 0) {
						float srcAmount = Utils.parseFloat(s.toString());
						// Fixed-amount operators skip the range check because the value came from
						// a button; otherwise the amount must lie within MinAmount and MaxAmount
						// inclusive, for example 5 to 100.
						if ((selectedOperator.FixedAmounts != null && selectedOperator.FixedAmounts.length > 0) || (srcAmount >= selectedOperator.MinAmount && srcAmount <= selectedOperator.MaxAmount)) {
							// Built from the current number, the parsed amount and the chosen
							// operator; its getAmountString fills the recipient amount label.
							currentTopup = new MobileTopup.TopupDetails(txtTopupNumber.getText().toString(), srcAmount, selectedOperator);
							lblRecipientAmount.setText(currentTopup.getAmountString());
						} else {
							lblRecipientAmount.setText("");
						}
					} else {
						lblRecipientAmount.setText("");
					}
				}
			} catch (Exception ex) {
				// Any exception while parsing or building the details is logged, and the label
				// keeps its previous text.
				Logging.logError("FragmentTopup.amountChangeListener", ex);
			}
		}
	};

	View.OnClickListener amountButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			txtSendAmount.setText(v.getTag().toString());
		}
	};

	AdapterView.OnItemSelectedListener AdapterSelectionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			// The first spinner row is an instruction, so spinner position i holds operator i - 1.
			// With a single item there is no instruction row, and it maps straight to operator 0.
			if (adapterView.equals(spnOperator)) {
				if (spnOperator.getCount() == 1) {
					// If there is only one, show options for it right away
					ll_TopupDetails.setVisibility(View.VISIBLE);
					setCurrentOperator(0);
				} else if (i > 0) {
					// - 1 below because first item is just instructions.
					ll_TopupDetails.setVisibility(View.VISIBLE);
					setCurrentOperator(i - 1);
				} else {
					// The instruction row is selected, so the amount panel stays hidden until a
					// real operator is picked.
					ll_TopupDetails.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	/**
	 * Binds history rows by hand. Column indexes are looked up once per inflated row and kept in a
	 * ViewHolder on the row's tag.
	 */
	private class TransactionsAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private int rowResource;
		private String tmpName;
		/**
		 * Scratch values reused by bindView; they mean something only during a single bind call.
		 */
		private int tmpStatusId;

		public TransactionsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			rowResource = layout;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Logging.logDebug("FragmentTopup.TransactionsAdapter.Constructor", "Initialized!");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(rowResource, null);

			ViewHolder vh = new ViewHolder();
			vh.lblRecipientName = (TextView) v.findViewById(R.id.lblRecipientName);
			vh.lblDateTime = (TextView) v.findViewById(R.id.lblDateTime);
			vh.lblStatus = (TextView) v.findViewById(R.id.lblStatus);

			// getColumnIndex takes a column name, so element 0 of each TopupHistory COLUMN_ array
			// is used as the name. Caching the index assumes every cursor swapped in keeps the
			// same column layout.
			vh.col_dest_no = cursor.getColumnIndex(TopupHistory.COLUMN_TOPUP_TELNO[0]);
			vh.col_dest_name = cursor.getColumnIndex(TopupHistory.COLUMN_DEST_NAME[0]);
			vh.col_date_time = cursor.getColumnIndex(TopupHistory.COLUMN_TRANS_DATE[0]);
			vh.col_status_id = cursor.getColumnIndex(TopupHistory.COLUMN_STATUS_ID[0]);
			vh.col_status = cursor.getColumnIndex(TopupHistory.COLUMN_STATUS_MSG[0]);
			vh.col_local_amount = cursor.getColumnIndex(TopupHistory.COLUMN_LOCAL_AMOUNT[0]);
			vh.col_dest_cur = cursor.getColumnIndex(TopupHistory.COLUMN_DEST_CURRENCY[0]);
			vh.col_dest_amount = cursor.getColumnIndex(TopupHistory.COLUMN_DEST_AMOUNT[0]);

			v.setTag(vh);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) v.getTag();

			tmpName = cursor.getString(vh.col_dest_name);
			vh.TelNo = cursor.getString(vh.col_dest_no);
			// Falls back to the phone number when the stored name is empty.
			vh.lblRecipientName.setText(tmpName.isEmpty() ? vh.TelNo : tmpName);

			// Shows day, abbreviated month and four-digit year, then 12-hour time with an AM/PM
			// marker.
			vh.lblDateTime.setText(DateFormat.format("dd-MMM-yyyy  hh:mmaa", Utils.parseApiDate(cursor.getString(vh.col_date_time))));

			tmpStatusId = cursor.getInt(vh.col_status_id);
			// Status 0 shows "Failed", 10 shows "Incomplete", 100 shows the amounts, for example
			// "$20 > MXN 350", and any other id shows blank.
			vh.lblStatus.setText(tmpStatusId == 0 ? "Failed" : tmpStatusId == 10 ? "Incomplete" : tmpStatusId==100 ? "$" + cursor.getString(vh.col_local_amount) + " > " + cursor.getString(vh.col_dest_cur) + " " + cursor.getString(vh.col_dest_amount) : "");
		}

		private class ViewHolder {
			public TextView lblRecipientName;
			public TextView lblDateTime;
			public TextView lblStatus;
			public int col_dest_no;
			public int col_dest_name;
			public int col_date_time;
			public int col_status_id;
			public int col_status;
			public int col_local_amount;
			public int col_dest_cur;
			public int col_dest_amount;

			public String TelNo;
		}
	}

	/**
	 * Moves the adapter's cursor to the clicked row and reads the number through the index cached
	 * in that row's holder. Setting the text starts the same debounced operator lookup as typing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// If respective number is clicked on the history, copy it to number field, so it can be used.
		Cursor cursor = transactionsAdapter.getCursor();
		cursor.moveToPosition(i);
		TransactionsAdapter.ViewHolder vh = (TransactionsAdapter.ViewHolder) view.getTag();
		String phone = cursor.getString(vh.col_dest_no);
		txtTopupNumber.setText(phone);

		Logging.logDebug("FragmentTopup.onItemClick", "Clicked for:" + phone);
	}

	/**
	 * Still wired although onCreateView hides the button. Range checking applies only to operators
	 * without fixed amounts, for example 150 against limits of 5 to 100 shows a toast with the
	 * hint. MobileTopup.SendTopup(false) runs on the thread pool; a ResultId of -1 opens the
	 * confirmation page and any other result is shown in lblResult.
	 */
	View.OnClickListener btnSendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!txtSendAmount.getText().toString().isEmpty()) {
				float amount = Utils.parseFloat(txtSendAmount.getText().toString());
				if (selectedOperator.FixedAmounts == null || selectedOperator.FixedAmounts.length == 0) {
					if (amount < selectedOperator.MinAmount || amount > selectedOperator.MaxAmount) {
						Utils.showToast(Lang.TOPUP_MSG_ENTERVALIDAMOUNT + "\n\n" + tlSendAmount.getHint());
						return;
					}
				}

				// Make Topup
				// Show Progress Dialog
				new AsyncTask<Void, Void, MobileTopup.TopupDetails>() {
					@Override
					protected void onPreExecute() {
						Utils.HideSoftKeyboard(getActivity());
						progDialog = Utils.showProgress(getContext());
					}

					@Override
					protected MobileTopup.TopupDetails doInBackground(Void... voids) {
						return MobileTopup.SendTopup(false);
					}

					@Override
					protected void onPostExecute(MobileTopup.TopupDetails recharge) {
						progDialog.dismiss();
						// Show Result dialog
						if (recharge == null) {
							Utils.showDialog(getContext(), Lang.GEN_NOSERVER_CHECKINTERNET);

						} else if (recharge.ResultId == -1) {
							PageManager.setPage(PageManager.PAGE.TOPUP_CONFIRM, null, true);
						} else {
							lblResult.setText(recharge.ResultStr);
							lblResult.setVisibility(View.VISIBLE);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				Utils.showToast(Lang.TOPUP_MSG_AMOUNTREQUIRED);
			}
		}
	};

	/**
	 * Uses the same amount checks as the send button, then opens the billing page with the next
	 * step, the title and an amount. The parsed amount is used only for the range check;
	 * FixedAmount is read from MobileTopup.activeTopup.
	 */
	View.OnClickListener btnProceedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!txtSendAmount.getText().toString().isEmpty()) {
				float amount = Utils.parseFloat(txtSendAmount.getText().toString());
				if (selectedOperator.FixedAmounts == null || selectedOperator.FixedAmounts.length == 0) {
					if (amount < selectedOperator.MinAmount || amount > selectedOperator.MaxAmount) {
						Utils.showToast(Lang.TOPUP_MSG_ENTERVALIDAMOUNT + "\n\n" + tlSendAmount.getHint());
						return;
					}
				}
				// Update Billing and Make Topup
				Bundle params = new Bundle();
				params.putString("NextStep", "MobileRecharge");
				params.putString("PageTitle", Lang.TOPUP_HEADING);
				params.putFloat("FixedAmount", MobileTopup.activeTopup.AmountSent);
				PageManager.setPage(PageManager.PAGE.BILLING_UPDATE, params, true);
			} else {
				Utils.showToast(Lang.TOPUP_MSG_AMOUNTREQUIRED);
			}
		}
	};
}
