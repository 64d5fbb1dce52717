/*
 * Collects retirement inputs, simulates a portfolio against historical market rows from a bundled
 * SQLite table, and reports the spread of outcomes. onCreate fills the form from SharedClasses
 * defaults or from a saved UserSave row and hides fields by typePage. SubmitClick reads and checks
 * the form through SetValues, converts it to annual or monthly periods, and then runs OrderClick
 * (every consecutive historical window) or RandomClick (randomly drawn rows) on a background
 * thread. Both loops share the balance fields and append one ArrayClass per scenario to
 * arrResults. DisplayResults0 then summarises success rate, low, median and high balances and the
 * quickest failure, and passes through an optional interstitial ad to DisplayResults. Scenarios
 * can be saved to a private database, and results can be exported as a CSV file attached to an
 * email.
 */
package net.draterio.retire;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CalcActivity extends HomeActivity implements SimpleGestureFilter.SimpleGestureListener 
{
	/**
	 * Created only when ads are enabled; its close callback is what shows the results after the
	 * ad.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * iRec is the UserSave record being edited, 0 when the scenario is new; iStockP is the stock
	 * slider step, so the stock percent is iStockP times 5; the fields ending in 2 hold the
	 * period-based copies built in SubmitClick.
	 */
	int iRec = 0, iAnnual, iRandom, iStockP, iStockP2, iYears, iYearsB, iYears2, iYearsB2, iIncomeType;
	private String TAG;
	/**
	 * sTable names the history table to query (annual or monthly); sResultsAll is the text body
	 * used by the email export.
	 */
	String sTable,sName = "",sYears = "N/A.",sResultsAll,sDate;
	/**
	 * dMixStock and dMixBond are the fractions of the portfolio in stocks and bonds and always add
	 * to 1; the fields ending in Orig hold the annual values as entered on the form.
	 */
	double dMixStock,dMixBond,dStockExp,dBondExp,dSpendOrig,dSaveOrig,dLeftOrig,dIncome,dIncomeOrig,dIncomeOrig2;
	/**
	 * dSpend, dSave, dLeft and dIncome are the running per-period values that the background loops
	 * overwrite for each scenario; dSaveLow, dSaveAvg and dSaveHigh are the
	 * starting-retirement-balance statistics used only for typePage 3.
	 */
	double dStockExp2,dBondExp2,dSpendOrig2,dSaveOrig2,dSP,dInf,dTreas,dSpend,dSave,dLeft,dSuccess = 0,dSaveLow = 0,dSaveHigh = 0,dSaveAvg = 0;
	double dLeftLow,dLeftHigh,dLeftAvg;
	/**
	 * Iteration count used when the random switch is turned on and as the slider position when
	 * random mode is off.
	 */
	static int defRandom = 4000;
	SeekBar sbRand,sbStockPer;
	protected SQLiteDatabase db,dbUser;
	EditText vSpend,vSave,vLeft,vYears,vStockExp,vBondExp,vYearsB,vIncome,vName;
	TextView vResults1,vResults2,vResults3,tPerRand,tStockPer1,tStockPer2;
	/**
	 * One entry per simulated scenario, recreated empty by each SetValues call, so results never
	 * carry over between runs.
	 */
	ArrayList<ArrayClass> arrResults;
    private AdView mAdView;
    /**
     * Set by the interstitial ad listener; true only while a loaded ad is waiting to be shown.
     */
    boolean bAd = false;
    private SimpleGestureFilter detectorExc;
    /**
     * Page mode from the launching intent, or from the saved record when it is 4; controls which
     * fields are hidden, how results are worded and which list layout is used.
     */
    int typePage;
	
	/**
	 * Spinner shown while a background calculation runs; it is dismissed on the UI thread by
	 * whichever display path finishes.
	 */
	private ProgressDialog progress;		
    private DatabaseHelper3 mDBHelper;
	
	SharedPreferences prefs;
    
    /**
     * Builds the form, loads defaults or a saved scenario, wires the switches and sliders, and
     * prepares the history database and progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vcalc);
    TAG = getString(R.string.applicationIdString);
    
	prefs = getSharedPreferences(getString(R.string.applicationIdString), Context.MODE_PRIVATE);

	// Ads
	mAdView = findViewById(R.id.adView);
	// iAd is inherited; 0 hides every ad and also enables the Save feature in SaveClick.
	if(iAd == 0){		
		mAdView.setVisibility(View.GONE);			
	}
	else{				
		AdRequest adRequest = new AdRequest.Builder().build();								
		mAdView.loadAd(adRequest);		
		
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest2 = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest2);
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() { bAd = true; }
		    public void onAdFailedToLoad(int errorCode) { bAd = false; }
		    public void onAdOpened() { }
		    public void onAdLeftApplication() { }
		    // Closing the interstitial is what shows the results, so DisplayResults0 only shows
		    // this ad and leaves the display to this callback.
		    public void onAdClosed() { 		    	
		    	DisplayResults();
		    }
		});		
	}
	
	// Defaults are loaded first so that a saved scenario read by DBGet below can overwrite them.
	iAnnual = SharedClasses.defaultAnnual();
	iRandom = SharedClasses.defaultRandom();
	iStockP = SharedClasses.defaultStockP();
	iYears = SharedClasses.defaultYearsA();
	iYearsB = SharedClasses.defaultYearsB();
	dSpendOrig = SharedClasses.defaultSpend();
	dSaveOrig = SharedClasses.defaultSave();
	dLeftOrig = SharedClasses.defaultLeft();
	dStockExp = SharedClasses.defaultStockExp();
	dBondExp = SharedClasses.defaultBondExp();
	dIncomeOrig = SharedClasses.defaultIncome();
	iIncomeType = SharedClasses.defaultIncomeType();
		
	// typePage 1 = simple, 2 = advanced, 3 = before,after, 4 = saved
	typePage = getIntent().getIntExtra("typePage", 0);	
	// DBGet runs before the controls are bound so the setText calls below show the saved values,
	// and it also replaces typePage with the value stored in the record.
	if(typePage == 4){
		iRec = getIntent().getIntExtra("record", 0);
		DBGet(iRec);		
    }
	
	// Get database file
	mDBHelper = new DatabaseHelper3(this);  
    try {
        // Any failure to prepare the bundled history database throws an Error, ending the activity
        // instead of letting calculations run against a missing table.
        mDBHelper.updateDataBase();
    } catch (IOException mIOException) {
        throw new Error("UnableToUpdateDatabase");
    }	
	
	// Progress Bar
	progress=new ProgressDialog(this);
	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progress.setCancelable(false);		
    progress.setProgress(0);
				    
    //Bind Controls
    vName = findViewById(R.id.etName);
    vName.setText(sName);
    vLeft = findViewById(R.id.etLeft1);
    // Money values are shown with no decimals and fees with four, so a fee of 0.001 appears as
    // 0.0010.
    vLeft.setText(String.format("%.0f", dLeftOrig));   
    vSpend = findViewById(R.id.etSpend);
    vSpend.setText(String.format("%.0f", dSpendOrig));    
    vSave = findViewById(R.id.etSave1);
    vSave.setText((String.format("%.0f", dSaveOrig)));      
    vYears = findViewById(R.id.etYears);
    vYears.setText(Integer.toString(iYears));  
    vYearsB = findViewById(R.id.etYearsB);
    vYearsB.setText(Integer.toString(iYearsB));      
    vStockExp = findViewById(R.id.etFeeS);
    vStockExp.setText(String.format("%.4f", dStockExp));    
    vBondExp = findViewById(R.id.etFeeB);
    vBondExp.setText(String.format("%.4f", dBondExp));    
    vIncome = findViewById(R.id.etIncome);
    vIncome.setText(String.format("%.0f", dIncomeOrig));    
        
    // Annual switch    
    final Switch swYear = findViewById(R.id.switchYear);  
    // The switch only mirrors iAnnual; the click handler below is the sole place the field changes
    // from the form.
    if (iAnnual == 1) swYear.setChecked(true);    
    swYear.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            if (swYear.isChecked()) 
            	iAnnual = 1;              
            else 
            	iAnnual = 0;                          
        }
    });   
    
    // Random iterations switch    
    sbRand = findViewById(R.id.sbRand);
    tPerRand = findViewById(R.id.tPerRand);
    final Switch swRand = findViewById(R.id.switchRand);  
    // Random mode is on whenever iRandom is positive; turning it on resets the count to defRandom
    // and moves the slider to step (4000 / 1000) - 1 = 3.
    if (iRandom > 0) swRand.setChecked(true);    
    swRand.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            if (swRand.isChecked()) {
            	iRandom = defRandom;
            	sbRand.setProgress((iRandom / 1000) - 1);
            	sbRand.setVisibility(View.VISIBLE);
            	tPerRand.setVisibility(View.VISIBLE);
            }            
            else {
            	iRandom = 0;
            	sbRand.setVisibility(View.GONE);
            	tPerRand.setVisibility(View.GONE);
            }               
        }
    });     
    
    // Stock, Bond Percentage
    String sStockPer1 = "Stocks %: " + Integer.toString(iStockP * 5);
    Spannable sb1 = new SpannableString(sStockPer1);   
    sb1.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sStockPer1.indexOf(":") + 1, sStockPer1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
    tStockPer1 = findViewById(R.id.tPerStock1);
    tStockPer1.setText(sb1, TextView.BufferType.SPANNABLE);
    String sStockPer2 = "Bonds %: " + Integer.toString(100 - (iStockP * 5));
    Spannable sb2 = new SpannableString(sStockPer2);   
    sb2.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sStockPer2.indexOf(":") + 1, sStockPer2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
    tStockPer2 = findViewById(R.id.tPerStock2);
    tStockPer2.setText(sb2);        
    
    sbStockPer = findViewById(R.id.sbPerStock3);
    sbStockPer.setEnabled(true);    
    // The slider position is the step count itself, so each step is 5 percent of stocks.
    sbStockPer.setProgress(iStockP);
    sbStockPer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // Holds the latest position while dragging; iStockP and both labels change only when the
        // thumb is released.
        int progressChanged = 0;
    	
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){    
        	progressChanged = progress;            
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        	iStockP = progressChanged;
        	String sStockPer1 = "Stocks %: " + Integer.toString(iStockP * 5);
            Spannable sb1 = new SpannableString(sStockPer1);   
            sb1.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sStockPer1.indexOf(":") + 1, sStockPer1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
            tStockPer1 = findViewById(R.id.tPerStock1);
            tStockPer1.setText(sb1, TextView.BufferType.SPANNABLE);
            String sStockPer2 = "Bonds %: " + Integer.toString(100 - (iStockP * 5));
            Spannable sb2 = new SpannableString(sStockPer2);   
            sb2.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sStockPer2.indexOf(":") + 1, sStockPer2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
            tStockPer2 = findViewById(R.id.tPerStock2);
            tStockPer2.setText(sb2);            	        	
        }
    });       
           
    // Random Percentage
    sbRand.setEnabled(true);
	// When random mode is off the slider still needs a position, so it falls back to defRandom;
	// for example iRandom 0 gives 4000 iterations and slider step 3.
	int iIterations = 0;
    try{
    	iIterations = iRandom;
    }
    catch (Exception ex){}
    if(iIterations == 0) iIterations = defRandom;
	sbRand.setProgress((iIterations / 1000) - 1);
    String sPer = "Number of Random Iterations : " + Integer.toString(iIterations);
    Spannable sb = new SpannableString(sPer);   
    sb.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sPer.indexOf(":") + 1, sPer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
    tPerRand.setText(sb, TextView.BufferType.SPANNABLE);
    sbRand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        int progressChanged = 0;
    	
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){    
        	progressChanged = progress;            
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Slider step p maps to (p + 1) * 1000 iterations, so step 0 is 1000 and step 3 is
            // 4000; the value is also stored in preferences at once.
            iRandom = (progressChanged + 1) * 1000;
            String sPer = "Number of Random Iterations : " + Integer.toString(iRandom);
            Spannable sb = new SpannableString(sPer);   
            sb.setSpan(new ForegroundColorSpan(Color.rgb(0,32,194)), sPer.indexOf(":") + 1, sPer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);              
            tPerRand.setText(sb, TextView.BufferType.SPANNABLE);   
            prefs.edit().putInt("iRandom", iRandom).commit();        	        	
        }
    });     
    // The iteration slider and its label stay hidden until random mode is switched on.
    if(iRandom == 0) {
    	sbRand.setVisibility(View.GONE);
    	tPerRand.setVisibility(View.GONE);
    }
    
    // Inflation switch    
    final Switch swIncome = findViewById(R.id.switchInc);  
    // iIncomeType 1 means extra income grows with inflation in the loops; 0 keeps it at its
    // nominal amount.
    if (iIncomeType == 1) swIncome.setChecked(true);    
    swIncome.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            if (swIncome.isChecked()) 
            	iIncomeType = 1;              
            else 
            	iIncomeType = 0;                          
        }
    });        
    
    //Hide fields for simple pages
	if(typePage == 1){
        vIncome.setVisibility(View.GONE);
        sbRand.setVisibility(View.GONE);
        tPerRand.setVisibility(View.GONE);        				    
        vStockExp.setVisibility(View.GONE);							
        vBondExp.setVisibility(View.GONE);		
        findViewById(R.id.tFeeS).setVisibility(View.GONE);	
        findViewById(R.id.ttFeeS).setVisibility(View.GONE);		
        findViewById(R.id.tFeeB).setVisibility(View.GONE);
        findViewById(R.id.ttFeeB).setVisibility(View.GONE);	
        findViewById(R.id.tlswTyp).setVisibility(View.GONE);		
        findViewById(R.id.ttswTyp).setVisibility(View.GONE);		
        vYearsB.setVisibility(View.GONE);		
        vSave.setVisibility(View.GONE);				
		findViewById(R.id.tSave1).setVisibility(View.GONE);		
		findViewById(R.id.ttSave1).setVisibility(View.GONE);
		findViewById(R.id.tYearsB).setVisibility(View.GONE);
		findViewById(R.id.ttYearsB).setVisibility(View.GONE);
		findViewById(R.id.tIncome).setVisibility(View.GONE);
		findViewById(R.id.ttIncome).setVisibility(View.GONE);
		findViewById(R.id.tlswInc).setVisibility(View.GONE);
	}
	else if(typePage == 2){
        vYearsB.setVisibility(View.GONE);		
        vSave.setVisibility(View.GONE);				
		findViewById(R.id.tSave1).setVisibility(View.GONE);		
		findViewById(R.id.ttSave1).setVisibility(View.GONE);
		findViewById(R.id.tYearsB).setVisibility(View.GONE);
		findViewById(R.id.ttYearsB).setVisibility(View.GONE);	
	}
    
    //Define Class for Swipe
  	detectorExc = new SimpleGestureFilter(this,this);
    
}

/**
 * Runs on the Calculate button: reads and checks the form, picks the history table and period
 * units, then starts the simulation off the UI thread.
 */
public void SubmitClick(View v){
	
	SetValues();
	
	// Checked after SetValues, so simple-page overrides already apply; for example a stock fee of
	// 0.06 or 101 retirement years is rejected and no calculation starts.
	if(iYears < 1 || iYearsB < 0 || dSpendOrig < 0 || dSaveOrig < 0 || dLeftOrig < 0 || dStockExp < 0 || dBondExp < 0 || dIncomeOrig < 0 || iYears > 100 || iYearsB > 100 || dStockExp > .05 || dBondExp > .05)
    	runAlert("Invalid Values", "You have entered an invalid value.  Please re-enter valid numbers and click \"Calculate\" again.  All number values must be >=0.  Year values must be <= 100.  ETF Fees must be < .05");
    else {
    	// Get stock,bond table
		if(iAnnual == 1) {
			sTable = "StockY";
		    dSpendOrig2 = dSpendOrig;
		    dSaveOrig2 = dSaveOrig;
		    dIncomeOrig2 = dIncomeOrig;
		    dStockExp2 = dStockExp;
		    dBondExp2 = dBondExp;
		    iYears2 = iYears;
		    iYearsB2 = iYearsB;
		}
		else {
			sTable = "StockM";			
			dSpendOrig2 = dSpendOrig / 12;
		    dSaveOrig2 = dSaveOrig / 12;
		    dIncomeOrig2 = dIncomeOrig / 12;
		    dStockExp2 = dStockExp / 12;
		    dBondExp2 = dBondExp / 12;
		    iYears2 = iYears * 12;
		    iYearsB2 = iYearsB * 12;
		}
    	
		// The dialog is shown before the thread starts, and the loops update its message through
		// runOnUiThread because they cannot touch views directly.
		progress.setMessage("Calculating...  0%");        
        progress.show();
	    
        new Thread() {
			public void run() {				
				// Run all methodically
				if (iRandom == 0) {					
					OrderClick();
				}	
				else {					
					RandomClick();
				}
			}
		}.start();
    }         
}

/**
 * Runs one scenario for every consecutive run of history rows, each starting one record later, and
 * records the final balance and failure period of each.
 */
public void OrderClick() 
{
	ArrayList<Integer> arrSeed = new ArrayList<Integer>();
	int i,iLastWindow,iPeriod,iStartRecord,iFailPeriod;
	double dStartRetire = 0;
	String sQuery;
	Cursor c;
	
	try 
	{  
		// Get list of seed records
		sQuery = "SELECT Record from " + sTable + " order by Record";		
		// The history database is opened fresh for this run and closed in the finally block, so
		// each calculation owns its own handle.
		db = new DatabaseHelper3(this).getReadableDatabase();
		c = db.rawQuery(sQuery, null);    
	    if(c.moveToFirst()){
		    do {
		    	arrSeed.add(c.getInt(c.getColumnIndex("Record")));
		    } while(c.moveToNext());
	    }
	    c.close();
	    
	    // Number of starting windows minus one, since the loop below includes iLastWindow. For
	    // example, 100 seed records with 30 retirement years and 0 saving years give iLastWindow =
	    // 70, so 71 windows run. If the span is longer than the table, iLastWindow is negative and
	    // no window runs.
	    iLastWindow = arrSeed.size() - (iYears2 + iYearsB2);
	    
	    for(i = 0;i <= iLastWindow;i++) 
	    {	    	
	    	// Every window restarts from the entered values, because the running fields are shared
	    	// by all scenarios.
	    	sDate="N/A";
		    dSpend=dSpendOrig2;        
		    dSave=dSaveOrig2;        
		    dLeft=dLeftOrig;        
		    dIncome=dIncomeOrig2;   
		    dStartRetire = 0;			    
		    iPeriod = 0;
		    iFailPeriod = 0;
		    
		    iStartRecord = arrSeed.get(i);
		    			    
		    //Update percentage		
		    final double dPercent=(double)100*i/iLastWindow;		            		    
		    runOnUiThread(new Runnable() {
			      public void run() {progress.setMessage("Calculating...  " + String.format("%.0f", dPercent) + "%");}
			 });		    	
		    
			// This is the main calculation
			sQuery = "SELECT Year, Month, SPYield, Inflation, Treas10Yield from " + sTable + " where Record >=" + iStartRecord + " and Record <" + (iStartRecord + (iYears2 + iYearsB2)) + " order by Record";		    
			c = db.rawQuery(sQuery, null);    
		    if(c.moveToFirst()){
			    do {		   
			    	// The date of the first row becomes the scenario's starting date, as a year in
			    	// annual mode or month/year in monthly mode.
			    	if(sDate.equals("N/A")){
			    		if(iAnnual == 1) sDate = c.getString(c.getColumnIndex("Year"));			    		    
			    		else sDate = c.getInt(c.getColumnIndex("Month")) + "/" + c.getInt(c.getColumnIndex("Year")); 			    			
			    	}			    		
			    	dSP = c.getDouble(c.getColumnIndex("SPYield"));
			    	dInf = c.getDouble(c.getColumnIndex("Inflation"));
			    	dTreas = c.getDouble(c.getColumnIndex("Treas10Yield"));			    	
			    	// Spending and saving are raised by the period's inflation factor before the
			    	// balance moves, so even the first period uses inflated amounts.
			    	dSpend = dSpend * dInf;
			    	dSave = dSave  * dInf;
			    	if(iIncomeType == 1) dIncome = dIncome * dInf;		    	
			    	
			    	// Saving periods add the deposit and then grow each share by its return minus
			    	// its fee; for example 100000 at 60/40 with factors 1.10 and 1.03 and fees
			    	// 0.001 gives 65940 + 41160 = 107100.
			    	if(iPeriod < iYearsB2) dLeft = ((dLeft + dSave) * dMixStock * (dSP - dStockExp2)) + ((dLeft + dSave) * dMixBond * (dTreas - dBondExp2));			    	
			    	else if (iPeriod == iYearsB2) {
			    		// The balance on entering retirement is kept as the starting retirement
			    		// balance before the first withdrawal; with no saving periods it equals
			    		// the entered balance.
			    		dStartRetire = dLeft;
			    		dLeft = ((dLeft - dSpend + dIncome) * dMixStock * (dSP - dStockExp2)) + ((dLeft - dSpend + dIncome) * dMixBond * (dTreas - dBondExp2));
			    	}
			    	else {
		    			// Retirement periods withdraw spending and add any extra income, then
		    			// apply the same weighted growth.
		    			dLeft = ((dLeft - dSpend + dIncome) * dMixStock * (dSP - dStockExp2)) + ((dLeft - dSpend + dIncome) * dMixBond * (dTreas - dBondExp2));				    			
	    		    }
			    	
			    	iPeriod++;
			    	
			    	// iPeriod has already been incremented, so this is the first period the balance
			    	// went negative, counted from the start of retirement. For example, with 24
			    	// saving periods and a first negative balance in period 30, iFailPeriod = 6. A
			    	// value of 0 means the run never failed.
			    	if(dLeft < 0 && iFailPeriod == 0) iFailPeriod = iPeriod - iYearsB2;				    	
			    } while(c.moveToNext());
		    }
		    c.close();
		    
		    // Monthly spending is scaled back to a yearly figure so stored results always show
		    // annual spending.
		    if(iAnnual == 1) arrResults.add(new ArrayClass(dLeft,dSpend,sDate,iFailPeriod,dStartRetire));
		    else arrResults.add(new ArrayClass(dLeft,dSpend * 12,sDate,iFailPeriod,dStartRetire));
	    }
	}    
	catch (Exception ex) { 
		// On failure the error is logged and shown, and the scenarios already appended are still
		// summarised by DisplayResults0 below.
		Log.e(TAG, "Err2:" + ex.toString()); 
		final String sErr = ex.toString();
		runOnUiThread(new Runnable() {
			public void run() {Toast.makeText(CalcActivity.this, "Cannot Calculate:  " + sErr, Toast.LENGTH_LONG).show();}
		});
	} 
	finally { db.close(); }
	
	// Called on the worker thread; everything it does to views goes through runOnUiThread.
	DisplayResults0();	
}

/**
 * Runs iRandom scenarios, each built from span rows drawn in random order from the whole history
 * table rather than from one consecutive stretch.
 */
public void RandomClick() {	
	String sQuery;
	Cursor c;	
	int i,iPeriod,iFailPeriod;
	double dStartRetire;
	
	try 
	{
		db = new DatabaseHelper3(this).getReadableDatabase(); 		    
		    
	    // main loop
	    for(i = 0; i < iRandom; i++) 
	    {
		    // Each draw restarts from the entered values, as the running fields are shared across
		    // scenarios.
		    dSpend=dSpendOrig2;        
		    dSave=dSaveOrig2;        
		    dLeft=dLeftOrig;        
		    dIncome=dIncomeOrig2;
		    sDate = "N/A";
		    dStartRetire = 0;
		    iPeriod = 0;
		    iFailPeriod = 0;
		    
		    // Percentage complete
		    final double dPercent=(double)100*i/iRandom;	
		    runOnUiThread(new Runnable() {
			      public void run() {progress.setMessage("Calculating...  " + String.format("%.0f", dPercent) + "%");}
			 });
		    			    		    
		    // SQLite returns span distinct rows in random order; if the table has fewer rows than
		    // the span, the scenario simply runs over fewer periods.
		    sQuery = "SELECT Year, Month, SPYield, Inflation, Treas10Yield from " + sTable + " order by random() LIMIT " + (iYears2 + iYearsB2);
	    	c = db.rawQuery(sQuery, null);    
		    if(c.moveToFirst()){
			    do {
			    	// The first drawn row gives the scenario's date label, which names one sampled
			    	// period rather than the start of a historical window.
			    	if(sDate.equals("N/A")){
			    		if(iAnnual == 1) sDate = c.getString(c.getColumnIndex("Year"));			    		    
			    		else sDate = c.getInt(c.getColumnIndex("Month")) + "/" + c.getInt(c.getColumnIndex("Year")); 			    			
			    	}			    		
			    	dSP = c.getDouble(c.getColumnIndex("SPYield"));
			    	dInf = c.getDouble(c.getColumnIndex("Inflation"));
			    	dTreas = c.getDouble(c.getColumnIndex("Treas10Yield"));			    	
			    	// The period rules match OrderClick: inflate spending and saving, add deposits
			    	// while saving, withdraw spending plus income after retirement starts, then
			    	// grow by the weighted returns less fees.
			    	dSpend = dSpend * dInf;
			    	dSave = dSave  * dInf;
			    	if(iIncomeType == 1) dIncome = dIncome * dInf;		    	
			    				    		
			    	if(iPeriod < iYearsB2) dLeft = ((dLeft + dSave) * dMixStock * (dSP  - dStockExp2)) + ((dLeft + dSave) * dMixBond * (dTreas - dBondExp2));
			    	else if (iPeriod == iYearsB2) {
			    		dStartRetire = dLeft; 
			    		dLeft = ((dLeft - dSpend + dIncome) * dMixStock * (dSP  - dStockExp2)) + ((dLeft - dSpend + dIncome) * dMixBond * (dTreas - dBondExp2));
			    	}
			    	else dLeft = ((dLeft - dSpend + dIncome) * dMixStock * (dSP  - dStockExp2)) + ((dLeft - dSpend + dIncome) * dMixBond * (dTreas - dBondExp2));				    			
			    	
			    	iPeriod++;
			    		
				    // Keeps only the first period the balance went negative, counted from
				    // retirement start; 0 means the scenario never failed.
				    if(dLeft < 0 && iFailPeriod == 0) iFailPeriod = iPeriod - iYearsB2;
			    } while(c.moveToNext());
		    }
		    c.close();
		    
		    if(iAnnual == 1) arrResults.add(new ArrayClass(dLeft,dSpend,sDate,iFailPeriod,dStartRetire));
		    else arrResults.add(new ArrayClass(dLeft,dSpend * 12,sDate,iFailPeriod,dStartRetire));	    
	    }
	}    
	catch (Exception ex) { 
		Log.e(TAG, "Err2:" + ex.toString());
		final String sErr = ex.toString();
		runOnUiThread(new Runnable() {
			public void run() {Toast.makeText(CalcActivity.this, "Cannot Calculate:  " + sErr, Toast.LENGTH_LONG).show();}
		});
	} 
	finally { db.close(); }
	
	DisplayResults0();	
}

/**
 * Turns arrResults into the summary figures, then shows them directly or after an interstitial ad.
 */
public void DisplayResults0() {				
	// Hides the soft keyboard left open from editing the form.
	View view = this.getCurrentFocus();
	if (view != null) {  
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}		    
	 	    
    // The form values are returned to their SharedClasses defaults once the run is complete.
    iAnnual = SharedClasses.defaultAnnual();
	iRandom = SharedClasses.defaultRandom();
	iStockP = SharedClasses.defaultStockP();
	iYears = SharedClasses.defaultYearsA();
	iYearsB = SharedClasses.defaultYearsB();
	dSpendOrig = SharedClasses.defaultSpend();
	dSaveOrig = SharedClasses.defaultSave();
	dLeftOrig = SharedClasses.defaultLeft();
	dStockExp = SharedClasses.defaultStockExp();
	dBondExp = SharedClasses.defaultBondExp();
	dIncome = SharedClasses.defaultIncome();
	iIncomeType = SharedClasses.defaultIncomeType();
	
	// No window ran (the years are longer than the history, or it could not be read): nothing to show.
	if(arrResults.isEmpty()){
		runOnUiThread(new Runnable() {
			public void run() {
				progress.dismiss();
				runAlert("Invalid Values", "No scenario could be run.  Years in Retirement plus Years until Retirement must not be longer than the market history.  Please enter fewer years and click \"Calculate\" again.");
			}
		});
		return;
	}
			    		    			    		    
    // For the before-and-after page the start-of-retirement balances are ranked on their own; the
    // list is sorted again by final balance below, which is the order later shown and exported.
    if(typePage == 3){
    	Collections.sort(arrResults, CompareArrayClass.getSavedComparator());	    	
		dSaveLow = arrResults.get(0).getSaved();
		// The median takes the middle index size / 2; for 71 scenarios that is index 35, and for
		// an even count the upper of the two middle entries.
		dSaveAvg = arrResults.get(arrResults.size() / 2).getSaved();
		dSaveHigh = arrResults.get(arrResults.size() - 1).getSaved();	    		    	
    }
    
    Collections.sort(arrResults, CompareArrayClass.getLeftComparator());
	dLeftLow = arrResults.get(0).getLeft();
	dLeftAvg = arrResults.get(arrResults.size() / 2).getLeft();
	dLeftHigh = arrResults.get(arrResults.size() - 1).getLeft();
	int iLasted=0;
	int iFailPeriod=0;
	int iQuickest=1000000;
	int iFailed=0;
	// Counts scenarios that ended at zero or above as successes and tracks the smallest nonzero
	// failure period as the quickest failure.
	for (ArrayClass obj : arrResults) { 
		if(obj.getLeft() >= 0) iLasted++; //Amount left >= 0
		else iFailed++; //Amount left < 0
		
		iFailPeriod=obj.getYearEnd();
		if(iFailPeriod < iQuickest && iFailPeriod != 0) iQuickest = iFailPeriod;
	}		
	// For example 60 successes out of 71 scenarios give 84.5 percent.
	dSuccess = ((double) iLasted/(iLasted + iFailed)) * 100;
	
	if(iQuickest<1000000){
		if(iAnnual == 1) sYears = "in Year " + Integer.toString(iQuickest) + " of Retirement."; 
		else {
			// Converts the failure period into years and months, both counted from 1. For example,
			// 30 gives Year 3, Month 6, and 24 gives Year 2, Month 12.
			int iYear=(iQuickest - 1) / 12 + 1;
			int iMonth=iQuickest - ((iYear - 1) * 12);
			sYears = "in Year " + Integer.toString(iYear) + ", Month " + iMonth + " of Retirement.";
		}		
	}	
	else{
		sYears="N/A";
	}
	
	//display interstitial ad
	if(iAd > 0 && bAd){
		runOnUiThread(new Runnable() {
			public void run() {				
				progress.dismiss();
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				} else {
					//no ad loaded, show the results directly
					DisplayResults();
				}
			}
		});
	}
	else DisplayResults();
	
}

/**
 * Builds the three result texts from the summary fields, then shows them either in this activity
 * or in DisplayActivity.
 */
public void DisplayResults(){
	String sResults1,sResults2,sResults3;
	
	sResults1="Starting Retirement Portfolio: $" + String.format("%,.0f", dLeftOrig) + " ";
	sResults2="Success Percentage:  " + String.format("%.1f", dSuccess) + "%";
	sResults3= "Your retirement savings lasted all " + iYears + " years " + String.format("%.1f", dSuccess) + " percent of the time.  Your ending balance ranged from $" + String.format("%,.0f", dLeftLow) + " to $" + String.format("%,.0f", dLeftHigh) + ", with a median value of $" + String.format("%,.0f", dLeftAvg) + ".  The quickest failure scenario was " + sYears + " ";
	
	// The before-and-after page adds the saving inputs and puts the range of starting retirement
	// balances ahead of the main summary.
	if(typePage == 3){		
		sResults1+= "\nAnnual Saving: $" + String.format("%,.0f", dSaveOrig) + " \nYears until Retirement: " + iYearsB + " ";
		sResults3= "Based on your saving before retirement, your retirement starting balance ranged from $" + String.format("%,.0f", dSaveLow) + " to $" + String.format("%,.0f", dSaveHigh) + ", with a median value of $" + String.format("%,.0f", dSaveAvg) + " .\n\n" + sResults3;
	}
	if(dIncomeOrig > 0){
		sResults1+= "\nAdditional Retirement Income: $" + String.format("%,.0f", dIncomeOrig);
		// The word not is inserted only when extra income was not inflation-adjusted, giving
		// either wording from one sentence.
		if(iIncomeType == 0) sResults1+= " not";	
		sResults1+= " inflation-adjusted";
	}
	sResults1+= "\nRetirement Annual Spending: $" + String.format("%,.0f", dSpendOrig) + " \nYears in Retirement: " + iYears + " ";
							    							
	final String sFinal1 = sResults1, sFinal2 = sResults2, sFinal3 = sResults3;
	
	runOnUiThread(new Runnable() {
		      public void run() {
		    	  
		    	  progress.dismiss();	
		    	  // Above 4000 iterations results are drawn in this activity and sResultsAll is
		    	  // filled for the email export; sResultsAll is set only in this branch.
		    	  if (iRandom > 4000) {
		    		  DisplayResultsHack(sFinal1,sFinal2,sFinal3);
		    		  sResultsAll = sFinal1 + "\n\n" + sFinal2 + "\n\n" + sFinal3 + "\n\n";
		    	  }		    	  
		    	  else {
		    		    Intent myIntent = new Intent(CalcActivity.this, DisplayActivity.class);  
			    		myIntent.putExtra("typePage", typePage);
			    		myIntent.putExtra("results1", sFinal1);
			    		myIntent.putExtra("results2", sFinal2);
			    		myIntent.putExtra("results3", sFinal3);
			    		// The whole scenario list goes along as a parcelable array, so ArrayClass
			    		// must implement Parcelable.
			    		myIntent.putParcelableArrayListExtra("resultsArr", arrResults);
		    			CalcActivity.this.startActivity(myIntent);
		    	  }		    	 
		    	  
		      }
	});
}

/**
 * Replaces the form layout with the results layout, so form views found earlier are no longer on
 * screen after this call.
 */
public void DisplayResultsHack(String sResults1, String sResults2, String sResults3) {		
	setContentView(R.layout.vdisp);
    
	// Put the result strings into the text views
	vResults1 = findViewById(R.id.tResults1);    	    
    vResults1.setText(sResults1);	    
    vResults2 = findViewById(R.id.tResults2);    	    
    vResults2.setText(sResults2);	    
    vResults3 = findViewById(R.id.tResults3);    	    
    vResults3.setText(sResults3);
        
    AdapterResults adapter;
    
    //Bind array loop to listview
    if(typePage == 3) adapter = new AdapterResults(this, R.layout.results_list_item_b);
    else adapter = new AdapterResults(this, R.layout.results_list_item);
	ListView listView1 = findViewById(R.id.listRecords);        
    listView1.setAdapter(adapter);
    // A first row carrying the text Title and zero values is added ahead of the scenarios.
    adapter.add(new ArrayClass(0.0, 0.0, "Title", 0, 0.0));
    adapter.addAll(arrResults);
}

/**
 * Reads the form into the input fields, defaulting any unparsable number, clears arrResults,
 * stores the inputs in preferences, then applies page-specific overrides.
 */
public void SetValues(){
	try {
		try {
			// Slider step to fraction, for example step 12 gives 0.6 in stocks and 0.4 in bonds.
			dMixStock = (double) iStockP * 5 / 100;
		}
		catch (Exception ex){ dMixStock = SharedClasses.defaultStockP();
		}
		
    	dMixBond = 1 - dMixStock;
    	
    	//Get values    	
		try { dSpendOrig = Double.parseDouble(vSpend.getText().toString()); }
		catch (Exception ex){ dSpendOrig = 0; }
		
		try { dSaveOrig = Double.parseDouble(vSave.getText().toString()); } 
		catch (Exception ex){ dSaveOrig = 0; }
		
		try { dLeftOrig = Double.parseDouble(vLeft.getText().toString()); }
		catch (Exception ex){ dLeftOrig = 0; }	
		
		try { dIncomeOrig = Double.parseDouble(vIncome.getText().toString()); }
		catch (Exception ex){ dIncomeOrig = 0; }	
			
		try { iYears = Integer.parseInt(vYears.getText().toString()); }
		catch (Exception ex){ iYears = SharedClasses.defaultYearsA(); }
		
		try { iYearsB = Integer.parseInt(vYearsB.getText().toString()); }
		catch (Exception ex){ iYearsB = 0; }
		
		try {dStockExp = Double.parseDouble(vStockExp.getText().toString()); }
		catch (Exception ex){ dStockExp = 0; }
		
		try {dBondExp = Double.parseDouble(vBondExp.getText().toString()); }
		catch (Exception ex){ dBondExp = 0; }  
		
		sName = vName.getText().toString();
		
		//Define global arrResults
		arrResults = new ArrayList<ArrayClass>();
	    
		//Set app preferences
		prefs.edit().putLong("dSpendOrig", Double.doubleToRawLongBits(dSpendOrig)).commit();
		prefs.edit().putLong("dSaveOrig", Double.doubleToRawLongBits(dSaveOrig)).commit();
		prefs.edit().putLong("dLeftOrig", Double.doubleToRawLongBits(dLeftOrig)).commit();
	    prefs.edit().putLong("dIncomeOrig", Double.doubleToRawLongBits(dIncomeOrig)).commit();
	    prefs.edit().putLong("dStockExp", Double.doubleToRawLongBits(dStockExp)).commit();
	    prefs.edit().putLong("dBondExp", Double.doubleToRawLongBits(dBondExp)).commit();    
	    prefs.edit().putInt("iAnnual", iAnnual).commit();
	    prefs.edit().putInt("iRandom", iRandom).commit();
	    prefs.edit().putInt("iStockP", iStockP).commit();
	    prefs.edit().putInt("iYears", iYears).commit();
	    prefs.edit().putInt("iYearsB", iYearsB).commit();
	    prefs.edit().putInt("iIncomeType", iIncomeType).commit();
	    prefs.edit().putInt("typePage", typePage).commit();
	    
	    //Set values for Simple calculation
	    if(typePage == 1){
	    	iYearsB = 0;
	    	dSaveOrig = 0;
	    	dStockExp = SharedClasses.defStockExp;
	    	dBondExp = SharedClasses.defBondExp;
	    	iRandom = 0;
	    	dIncomeOrig = 0;        
	    }	
	    //Set values for RetCalc calculation
	    else if (typePage == 2) {
	    	iYearsB = 0;
	    	dSaveOrig = 0;	    	    
	    }	    
    }
    catch (Exception ex){   Log.e(TAG, ex.toString());    }   
}

@Override
public void SaveClick(View v){	
	if(iAd == 0) {
		SetValues();
		if(sName.length() < 1) runAlert("Missing Name", "Please enter a Name for this scenerio before clicking \"Save\".  Name field is at the bottom of the form.");
		else {
			DBSend();
			runAlert("Saved", "Scenerio successfully saved for future.  Click \"Calculate\" to run it.");
		}
	}
	else runAlert("Upgrade to Pro", "This Feature is only available on the Pro version.  Click \"Upgrade\" on the app Homepage to enable all locked features and remove all advertisements for only $.99.\n");	
	
}

/**
 * Loads one saved scenario by record number into the input fields, including typePage and the
 * name.
 */
public void DBGet(int iRec){
	CreateEditDB();
	try { 
		// Record is the primary key, so at most one row matches and the loop sets each field once.
		String sQuery="Select * from UserSave where Record = " + iRec;		
		Cursor c = dbUser.rawQuery(sQuery,null);
		if(c.moveToFirst()){
		    do {			    	 
		    	iAnnual = c.getInt(c.getColumnIndex("Annual")); 		    	
		    	iRandom = c.getInt(c.getColumnIndex("Random")); 		    	
		    	iStockP = c.getInt(c.getColumnIndex("StockP")); 		    	
		    	iYears = c.getInt(c.getColumnIndex("YearsA")); 		    	
		    	iYearsB = c.getInt(c.getColumnIndex("YearsB")); 		    	
		    	dSpendOrig = c.getDouble(c.getColumnIndex("Spend1"));		    	
		    	dSaveOrig = c.getDouble(c.getColumnIndex("Save1"));		    	
		    	dLeftOrig = c.getDouble(c.getColumnIndex("Left1"));		    	
		    	dIncomeOrig = c.getDouble(c.getColumnIndex("Income1"));		    	
		    	dStockExp = c.getDouble(c.getColumnIndex("StockExp"));		    	
		    	dBondExp = c.getDouble(c.getColumnIndex("BondExp"));		    
		    	typePage = c.getInt(c.getColumnIndex("TypePage"));	
		    	iIncomeType = c.getInt(c.getColumnIndex("IncomeType"));
		    	sName = c.getString(c.getColumnIndex("Name"));		    		    
		    } while(c.moveToNext());
	    }
	    c.close();
	} 
	catch (Exception ex) { Log.e(TAG, ex.toString()); }
	finally { dbUser.close(); }
}

/**
 * Writes the current inputs to UserSave, updating the loaded record when iRec is positive and
 * inserting a new row otherwise.
 */
public void DBSend(){	
	SimpleDateFormat format;     	
	String sQuery;
	
	CreateEditDB();
	try { 
		// Bond share in slider steps, the counterpart of iStockP out of 20; for example 12 stock
		// steps give 8.
		iStockP2=20-iStockP;
		
		// The save date is stored as year-month-day text.
		format = new SimpleDateFormat("yyyy-MM-dd");
		
		// The name is passed as a bind argument
		if(iRec > 0) sQuery = "UPDATE UserSave SET Name = ?,Date2 = '" + format.format(new Date()) + "',TypePage = " + typePage + ",Annual = " + iAnnual + ",Random = " + iRandom + ",StockP = " + iStockP + ",YearsA = " + iYears + ",YearsB = " + iYearsB + ",Spend1 = " + dSpendOrig + ",Save1=" + dSaveOrig + ",Left1=" + dLeftOrig + ",StockExp=" + dStockExp + ",BondExp=" + dBondExp + ",StockP2=" + iStockP2 + ",Income1=" + dIncomeOrig + ",IncomeType=" + iIncomeType + " where Record = " + iRec + ";";	
		else sQuery = "INSERT INTO UserSave(Name,Date2,TypePage,Annual,Random,StockP,YearsA,YearsB,Spend1,Save1,Left1,StockExp,BondExp,StockP2,Income1,IncomeType) VALUES (?,'"+ format.format(new Date()) + "', " + typePage + "," + iAnnual + "," + iRandom + "," + iStockP + "," + iYears + "," + iYearsB + "," + dSpendOrig + "," + dSaveOrig + "," + dLeftOrig + "," + dStockExp + "," + dBondExp + "," + iStockP2 + "," + dIncomeOrig + "," + iIncomeType + ");";							
		dbUser.execSQL(sQuery, new Object[] { sName });
	}
	catch (Exception ex){   Log.e(TAG, ex.toString());   }  
	finally { dbUser.close(); }
}

/**
 * Opens the private user database into dbUser and creates the UserSave table on first use; callers
 * must close dbUser when done.
 */
public void CreateEditDB(){	
	try {
		dbUser = openOrCreateDatabase("RetireUserDB.sqlite", Context.MODE_PRIVATE, null);
		dbUser.execSQL("CREATE TABLE IF NOT EXISTS UserSave ( Record INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, Name VARCHAR(100), Date2 DATE, TypePage INTEGER DEFAULT 0, Annual INTEGER  DEFAULT 0, Random INTEGER  DEFAULT 0, StockP INTEGER  DEFAULT 0, YearsA INTEGER  DEFAULT 0, YearsB INTEGER DEFAULT 0, Spend1 REAL  DEFAULT 0, Save1 REAL DEFAULT 0, Left1 REAL  DEFAULT 0, StockExp REAL DEFAULT 0, BondExp REAL DEFAULT 0, StockP2 INTEGER  DEFAULT 0, IncomeType INTEGER  DEFAULT 0,  Income1 REAL  DEFAULT 0);"); 
	}
	catch (Exception ex){  Log.e(TAG, ex.toString());  }  
}

/**
 * Shows a one-button dialog; pressing OK resets the inherited alertVal field.
 */
public void runAlert(String s1, String s2){  	
	AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
    alertDialog.setTitle(s1);
    alertDialog.setMessage(s2);
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
               alertVal = 0;
            } 
    });  
    alertDialog.show(); 
}

// Hide keyboard on touch of anywhere during activity..
@Override 
public boolean dispatchTouchEvent(MotionEvent ev) { 	
	// Focus is read before dispatching, so the check applies to the field that held focus when the
	// touch arrived.
	View view = getCurrentFocus(); 
	boolean ret = super.dispatchTouchEvent(ev); 
	
	if (view instanceof EditText) { 
		View w = getCurrentFocus(); 
		int scrcoords[] = new int[2]; 
		w.getLocationOnScreen(scrcoords); 
		// Converts the raw screen position into the focused field's parent coordinates; for a
		// field at screen x 100 with left 20, a touch at raw x 50 gives -30, left of the field.
		float x = ev.getRawX() + w.getLeft() - scrcoords[0]; 
		float y = ev.getRawY() + w.getTop() - scrcoords[1]; 		
		// The keyboard is hidden only when a touch is released outside the focused text field, so
		// taps inside it keep it open.
		if (ev.getAction() == MotionEvent.ACTION_UP 
		&& (x < w.getLeft() || x >= w.getRight() 
		|| y < w.getTop() || y > w.getBottom()) ) { 
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0); 
		} 
	} 
	// Every touch also reaches the gesture filter after normal dispatch, and the result of normal
	// dispatch is what gets returned.
	detectorExc.onTouchEvent(ev);
	return ret; 
} 

@Override
public void onDoubleTap() {

}

@Override
public void onSwipe(int direction) {

}

/**
 * Hides the soft keyboard for any activity, using a new view to supply a window token when nothing
 * has focus.
 */
public static void hideKeyboard(Activity activity) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = activity.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = new View(activity);
    }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request code 2 is the one sent by EmailButtonClick, so the export resumes here after the
    // permission prompt, without reading grantResults.
    switch (requestCode) {
        case 2: {            
            EmailButtonClick2();
            break;
        }
    }
} 

/**
 * On Android 6.0 and above, writing to external storage needs a runtime grant; the export runs at
 * once when already granted, otherwise after the prompt.
 */
public void EmailButtonClick(View view) {
	//Required on >=android 6.0 to write external storage
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	            
	    //Ask for permission if not granted
	    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	        EmailButtonClick2();
	    } else {
	        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
	    }
	} 
	else { EmailButtonClick2(); } 	   	   
}

/**
 * Writes every scenario to Retire.csv in external storage, replacing any earlier file, then opens
 * an email chooser with the summary text and the file attached.
 */
public void EmailButtonClick2() {
	try
	{	
		String sText = "Below are the results of my retirement calculation\n" + sResultsAll + "\n\n";
		
		//Export detailed runs
		List<String[]> data = new ArrayList<String[]>();
		// The before-and-after page adds a start-of-retirement balance column; rows follow the
		// final-balance order from DisplayResults0.
		if(typePage == 3) {
			data.add(new String[] { "Starting Year","Final Annual Retire Spend","Start Retire Balance","Final Retire Balance" });
			for(int i = 0; i < arrResults.size(); i++)
				data.add(new String[] { 
						arrResults.get(i).getYearStart().toString(),
						arrResults.get(i).getSpend().toString(),
						arrResults.get(i).getSaved().toString(),
						arrResults.get(i).getLeft().toString()
				});
		}
		else {
			data.add(new String[] { "Starting Year","Final Annual Retire Spend","Final Retire Balance" });
			for(int i = 0;i < arrResults.size(); i++)
				data.add(new String[] { 
						arrResults.get(i).getYearStart().toString(),
						arrResults.get(i).getSpend().toString(),
						arrResults.get(i).getLeft().toString()
				});
		}
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	    
		String fileName = "Retire.csv";
		String filePath = baseDir + "/" + fileName;
		CSVWriter writer = new CSVWriter(new FileWriter(filePath));
	    writer.writeAll(data);    
	    writer.close();
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
	    emailIntent.setType("text/plain");	      
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Retirement Investing Calculation Simulator");
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sText);
	    
	    ArrayList<Uri> uris = new ArrayList<Uri>();
	    Uri myUri = Uri.parse("file:" + filePath);
	    // The file path is turned into a content URI through the app's FileProvider authority,
	    // since other apps are given access through that URI rather than through the file path.
	    uris.add(FileProvider.getUriForFile(this, "net.draterio.retire.provider2", new File(myUri.getPath())));
	    // The flag lets the chosen email app read the attached file for the duration of the share.
	    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //temporary read permission
	    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

	    startActivity(Intent.createChooser(emailIntent, "Send mail..."));        	    
	}
	catch(ActivityNotFoundException ex)
	{
	    // Thrown by startActivity when no app can handle the send intent.
	    Toast.makeText(CalcActivity.this, "Cannot send email.  There are no email clients installed.", Toast.LENGTH_LONG).show();
	} catch (IOException e) {		
		e.printStackTrace();
		Toast.makeText(CalcActivity.this, "Cannot write Retire.csv:  " + e.toString(), Toast.LENGTH_LONG).show();
	}	
}

}
