/*
 * Builds JavaScript source strings meant to be run as a "javascript:" URL in a WebView. The head
 * and bottom pieces wrap one or more body fragments into a function that invokes itself, so a
 * caller concatenates head, fragments and bottom. Each fragment inserts its argument verbatim into
 * the script.
 */
package calsavia.com.chungyo_android.GlobalUtils;

public class WebViewJSUtils {
    public static String getWVJSFunctionHead(){
        String functionString = "javascript:(function() {";
        return functionString;
    }

    public static String getWVJSFunctionBottom(){
        String functionString = "})()";
        return functionString;
    }

    /**
     * Appends an empty div with a bottom margin to the element with id "content", which adds space
     * at the end of the page. margin goes straight into the CSS, so it needs a unit, for example
     * "50px".
     */
    public static String getWVJSDisplayAddMarginButton(String margin){
        String functionString = "var newDiv = document.createElement(\"div\");" + " \n" +
                "newDiv.setAttribute(\"style\", \"margin-bottom:"+margin+"\");"+" \n" +
                "document.getElementById(\"content\").appendChild(newDiv);";
        return functionString;
    }

    /**
     * Hides the node just before the given element, not the element itself.
     */
    public static String getWVJSDisplaystyleNoneById(String getElementByIDName){
        String functionString = "document.getElementById('"+getElementByIDName+"').previousSibling.style.display = 'none';";
        return functionString;
    }

    public static String getWVJSDisplayNoneById(String getElementByIDName){
        String functionString = "document.getElementById('"+getElementByIDName+"').style.display='none';";
        return functionString;
    }

    /**
     * Acts only on the first element with the class. visibility hidden keeps the element's layout
     * space, while the display none variant below removes it from layout.
     */
    public static String getWVJSDisplayHIDDENByClassName(String getElementByClassName){
        String functionString = "document.getElementsByClassName('"+getElementByClassName+"')[0].style.visibility='hidden';";
        return functionString;
    }

    public static String getWVJSDisplaystyleNoneByClassName(String getElementByClassName){
        String functionString = "document.getElementsByClassName('"+getElementByClassName+"')[0].style.display='none';";
        return functionString;
    }
}
