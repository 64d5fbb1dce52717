/*
 * Holds default values for the calculator inputs, with static accessors that read each value from
 * the static prefs field they reference and fall back to the default when the key is absent.
 * SharedPreferences has no double type, so doubles are stored as their raw bit pattern in a long
 * and decoded on read. defaultReset writes every default back under the same keys. prefs must be
 * initialized before any accessor is called.
 */
package net.draterio.retire;

public class SharedClasses extends HomeActivity {

    private  String TAG = "net.draterio.retire";

    static double defSpend = 40000;              //AnnualSpend
    static double defSave = 15000;               //Savings
    static double defLeft = 1000000;             //AmountLeft
    static int defAnnual = 0;                    //Adjust Annual Spend for Inflation
    static double defStockExp = 0.0004;
    static double defBondExp = 0.0007;
    static int defStockP = 15;                   //% of Stock Holdings
    static int defRandom = 0;                    //simulate Randomize
    static int defYearsA = 30;                   //Years to Save Query
    static int defYearsB = 10;                   //Years to DrawDown Query
    static double defIncome = 0;                 //AnnualIncome
    static int defIncomeType = 0;

    public static double defaultSpend(){
        // The bit round trip is exact: a stored 40000.0 reads back as exactly 40000.0, with no
        // rounding.
        return Double.longBitsToDouble(prefs.getLong("dSpendOrig", Double.doubleToRawLongBits(defSpend)));}
    public static double defaultSave(){
        return Double.longBitsToDouble(prefs.getLong("dSaveOrig", Double.doubleToRawLongBits(defSave)));}
    public static double defaultLeft(){
        return Double.longBitsToDouble(prefs.getLong("dLeftOrig", Double.doubleToRawLongBits(defLeft)));}
    public static double defaultStockExp(){
        return Double.longBitsToDouble(prefs.getLong("dStockExp", Double.doubleToRawLongBits(defStockExp)));}
    public static double defaultBondExp(){
        return Double.longBitsToDouble(prefs.getLong("dBondExp", Double.doubleToRawLongBits(defBondExp)));}
    public static double defaultIncome(){
        return Double.longBitsToDouble(prefs.getLong("dIncomeOrig", Double.doubleToRawLongBits(defIncome)));}
    public static int defaultAnnual(){
        // Integer settings are stored directly, with no bit conversion.
        return prefs.getInt("iAnnual", defAnnual);}
    public static int defaultRandom(){
        return prefs.getInt("iRandom", defRandom);}
    public static int defaultStockP(){
        return prefs.getInt("iStockP", defStockP);}
    public static int defaultYearsA(){
        // Key names differ from method names ("iYears" for YearsA, "iYearsB" for YearsB), and they
        // must match whatever code writes these keys.
        return prefs.getInt("iYears", defYearsA);}
    public static int defaultYearsB(){
        return prefs.getInt("iYearsB", defYearsB);}
    public static int defaultIncomeType(){
        return prefs.getInt("iIncomeType", defIncomeType);}
    public static void defaultReset(){
        // Each commit writes synchronously before returning, so all twelve keys are on disk once
        // this method ends.
        prefs.edit().putLong("dSpendOrig", Double.doubleToRawLongBits(defSpend)).commit();
        prefs.edit().putLong("dSaveOrig", Double.doubleToRawLongBits(defSave)).commit();
        prefs.edit().putLong("dLeftOrig", Double.doubleToRawLongBits(defLeft)).commit();
        prefs.edit().putLong("dStockExp", Double.doubleToRawLongBits(defStockExp)).commit();
        prefs.edit().putLong("dBondExp", Double.doubleToRawLongBits(defBondExp)).commit();
        prefs.edit().putLong("dIncomeOrig", Double.doubleToRawLongBits(defIncome)).commit();
        prefs.edit().putInt("iAnnual", defAnnual).commit();
        prefs.edit().putInt("iRandom", defRandom).commit();
        prefs.edit().putInt("iStockP", defStockP).commit();
        prefs.edit().putInt("iYears", defYearsA).commit();
        prefs.edit().putInt("iYearsB", defYearsB).commit();
        prefs.edit().putInt("iIncomeType", defIncomeType).commit();

    }


}
