/*
 * Slide-in menu panel. The constructor inflates menu_rbm into this layout and keeps its menu
 * child. toggleMenu, showMenu, hideMenu and justHideMenu change that child's visibility with a
 * slide animation. Both showing and hiding are posted 50 ms later through a Handler on the calling
 * thread, so isMenuShowing reports the old state until the posted runnable runs.
 */
package calsavia.com.chungyo_android.BaseView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import calsavia.com.chungyo_android.R;

public class RibbonMenuView extends LinearLayout {
    private LinearLayout menu;

    /***
     * 建構子，初始化操作。
     ***/
    public RibbonMenuView(Context context , AttributeSet attrs) {
        super(context , attrs);
        // 取自動產生出來的inflater服務，把RibbonMenu和當前的Activity產生連線。
        LayoutInflater.from(context).inflate( R.layout.menu_rbm,this,true);
        menu = (LinearLayout) findViewById(R.id.menu);

        // 設定menu被觸碰之後怎麼做事。
        menu.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                justHideMenu();
                return false;
            }
        });
    }

    /***
     * 顯示或隱藏選單。
     ***/
    public  void toggleMenu() {
        if (menu != null) {
            // Only GONE counts as hidden here, so an INVISIBLE menu is sent to hideMenu.
            if (menu.getVisibility() == View.GONE) {
                showMenu();
            }else{
                hideMenu();
            }
        }
    }

    /***
     * 回傳選單。
     ***/
    public static LinearLayout getMenu(RibbonMenuView ribbonMenuView){
        // Static accessor that the posted runnables use to reach the menu of the enclosing view.
        return ribbonMenuView.menu;
    }

    /***
     * 隱藏選單。
     ***/
    public void hideMenu() {
        if (menu != null) {
            // 延遲50毫秒後執行。
            new Handler().postDelayed( new Runnable() {
                public void run() {
                    // 隱藏選單，並搭配動畫。
                    getMenu(RibbonMenuView.this).setVisibility(View.GONE);
                    getMenu(RibbonMenuView.this).startAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.rbm_out_to_left));
                }
            },  50);
        }
    }

    /***
     * 只隱藏，不顯示(純粹用來隱藏選單)。
     ***/
    public void justHideMenu(){
        if(menu!=null){
            if(menu.getVisibility() == View.GONE){

            }else{
                hideMenu();
            }
        }
    }

    /***
     * 回傳選單開啟狀態。
     ***/
    public boolean isMenuShowing(){
        if((menu!=null)&&(menu.getVisibility()==View.VISIBLE)){
            return true;
        }else{
            return false;
        }
    }

    /***
     * 顯示選單。
     ***/
    public void showMenu() {
        if (menu != null) {
            // 延遲50毫秒後執行。
            new Handler().postDelayed( new Runnable() {
                public void run() {
                    // 顯示選單，並搭配動畫。
                    getMenu(RibbonMenuView.this).setVisibility(View.VISIBLE);
                    getMenu(RibbonMenuView.this).startAnimation(AnimationUtils.loadAnimation(getContext(),
                            R.anim.rbm_in_from_left));
                }
            }, 50);
        }
    }
}
