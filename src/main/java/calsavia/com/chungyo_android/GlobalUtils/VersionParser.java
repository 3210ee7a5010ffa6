/*
 * Compares dotted version strings and reads the installed app's own version name from the
 * PackageManager. getCompareTheSame pads both inputs through makeSafeVersionString so each has at
 * least three parts, then compares major, minor and micro as ints, and finally an optional fourth
 * part as a BigDecimal. getVersionCode and getVersionDate split the installed versionName on dots
 * and return the first three parts joined again, or the fourth part alone.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigDecimal;

public class VersionParser {

    /**
     * Returns false only when newVersion is strictly greater than oldVersion, and true when it is
     * equal or older. For example, old "1.2" and new "1.2.1": old is padded to "1.2.0", major and
     * minor tie, micro 1 > 0, so the result is false. Each of the first three parts must parse as
     * an int, or Integer.parseInt throws NumberFormatException.
     */
    public static boolean getCompareTheSame(String oldVersion,String newVersion){
        int oldCount =  StringCheck.countCharInString(oldVersion, ".");
        int newCount =  StringCheck.countCharInString(newVersion, ".");
        oldVersion = makeSafeVersionString(oldVersion,oldCount);
        newVersion = makeSafeVersionString(newVersion,newCount);
        String[] oldSplit = oldVersion.split("\\.");
        int old_major = Integer.parseInt(oldSplit[0]);
        String[] newSplit = newVersion.split("\\.");
        int new_major = Integer.parseInt(newSplit[0]);
        int old_minor = Integer.parseInt(oldSplit[1]);
        int new_minor = Integer.parseInt(newSplit[1]);
        int old_micro = Integer.parseInt(oldSplit[2]);
        int new_micro = Integer.parseInt(newSplit[2]);
        BigDecimal old_build = new BigDecimal("0");
        BigDecimal new_build = new BigDecimal("0");
        if(oldSplit.length>3&&newSplit.length>3){
            old_build = new BigDecimal(oldSplit[3]);
            new_build = new BigDecimal(newSplit[3]);
        }
        boolean isAddNew = true;
        if(new_major > old_major){
            isAddNew = false;
        }else if(new_major < old_major){
            isAddNew = true;
        }else{
            if(new_minor > old_minor){
                isAddNew = false;
            }else if(new_minor < old_minor){
                isAddNew = true;
            }else{
                if(new_micro>old_micro){
                    isAddNew = false;
                }else if(new_micro<old_micro){
                    isAddNew = true;
                }else{
                    // BigDecimal accepts a fourth part with more digits than an int can hold, and
                    // compareTo compares by numeric value.
                    int compareResult = new_build.compareTo(old_build);
                    if(compareResult<0){
                        isAddNew = true;
                    }else if(compareResult==0){
                        // An equal build means the versions are the same, and that counts as "not
                        // newer", so the result is true.
                        isAddNew = true;
                    }else{
                        isAddNew = false;
                    }
                }
            }
        }
        return isAddNew;
    }

    /**
     * Expects a versionName with at least four dot-separated parts, because index 3 is read even
     * though only the first three are returned. With fewer parts the array access throws
     * ArrayIndexOutOfBoundsException, which the catch below does not handle.
     */
    public static String getVersionCode(Activity activity){
        try {
            String versionName = null;
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
                versionName = packageInfo.versionName;
            String[] versionSplit = versionName.split("\\.");
            String version_major = versionSplit[0];
            String version_minor = versionSplit[1];
            String version_micro = versionSplit[2];
            String version_Date = versionSplit[3];
            return version_major+"."+version_minor+"."+version_micro;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return "";
    }

    /**
     * Returns the fourth dot-separated part of the installed versionName. It needs the same
     * four-part format as getVersionCode.
     */
    public static String getVersionDate(Activity activity){
        try {
            String versionName = null;
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            versionName = packageInfo.versionName;
            String[] versionSplit = versionName.split("\\.");
            String version_major = versionSplit[0];
            String version_minor = versionSplit[1];
            String version_micro = versionSplit[2];
            String version_Date = versionSplit[3];
            return version_Date;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Pads a version to at least two dots. A trailing dot first gets a "0", then ".0" is appended
     * until the dot count reaches 2. For example, "3." becomes "3.0" and then "3.0.0". count is
     * the caller's dot count for the unpadded string, and it is recounted with
     * StringCheck.countCharInString after each append. An empty string throws at charAt.
     */
    public static String makeSafeVersionString(String version,int count){
        if(   Character.toString(version.charAt(version.length()-1)).equals(".")){
            version += "0";
        }
        while (count<2){
            version += ".0";
            count = StringCheck.countCharInString(version, ".");
        }
        return version;
    }
}
