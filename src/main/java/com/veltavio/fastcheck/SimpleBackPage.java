/*
 * Lists every page SimpleBackActivity can host, pairing a title string resource with the fragment
 * class to create. Callers put a constant's name in the intent. The activity turns that name back
 * into the constant with valueOf, sets the title from getTitle and builds the fragment from getClz
 * by class name.
 */
package com.veltavio.fastcheck;

import com.veltavio.fastcheck.cy.CyListFragment;
import com.veltavio.fastcheck.cy.CyViewFragment;
import com.veltavio.fastcheck.cy.SelectSampleFragment;
import com.veltavio.fastcheck.cy.SelectSampleThreeFragment;
import com.veltavio.fastcheck.cy.SelectSampleTypeFragment;
import com.veltavio.fastcheck.guobiao.GuoBiaoListFragment;
import com.veltavio.fastcheck.guobiao.QuxianListFragment1;
import com.veltavio.fastcheck.guobiao.TestItemDetailsFragment;
import com.veltavio.fastcheck.jc.BatchJcFragment;
import com.veltavio.fastcheck.jc.JcFragment;
import com.veltavio.fastcheck.jc.JcFragment2;
import com.veltavio.fastcheck.jc.JcListFragment;
import com.veltavio.fastcheck.jc.JcResultFragment;
import com.veltavio.fastcheck.jc.NcyFragment;
import com.veltavio.fastcheck.kc.CkFragment;
import com.veltavio.fastcheck.kc.KcFragment;
import com.veltavio.fastcheck.kc.KcProductFragment;
import com.veltavio.fastcheck.kc.RkFragment;
import com.veltavio.fastcheck.setting.OrginListFragment;
import com.veltavio.fastcheck.setting.SampleListFragment;
import com.veltavio.fastcheck.setting.SampleTypeListFragment;
import com.veltavio.fastcheck.sy.RecSampleFragment;
import com.veltavio.fastcheck.sy.SyListFragment;
import com.veltavio.fastcheck.technicalsupport.FragmentItem;
import com.veltavio.fastcheck.technicalsupport.FragmentWavelength;
import com.veltavio.fastcheck.technicalsupport.LiquidC8OldFragment;
import com.veltavio.fastcheck.technicalsupport.NcyTestFragment;
import com.veltavio.fastcheck.xy.XhListFragment;

/**
 * 由 SimpleBackActivity 承载的页面：标题和页面碎片
 */
public enum SimpleBackPage {

    /**
     * Constants are looked up by name, so renaming one breaks every caller that passes the old
     * name as a string.
     */
    GUOBIAO(R.string.page_guobiao, GuoBiaoListFragment.class),
    QX_VIEW(R.string.page_qx_view, QuxianListFragment1.class),
    QX1_VIEW(R.string.page_qx1_view, TestItemDetailsFragment.class),
    ITEM_VIEW(R.string.page_item_view, FragmentItem.class),
    CS_VIEW(R.string.page_cs_view, LiquidC8OldFragment.class),
    CS_NCY_VIEW(R.string.page_cs_ncy_view, NcyTestFragment.class),
    WAVELEGTH_VIEW(R.string.page_wavelength_view, FragmentWavelength.class),
    SAMPLE_TYPE(R.string.page_sample_type, SampleTypeListFragment.class),
    SAMPLE(R.string.page_sample, SampleListFragment.class),
    ORIGIN_LIST(R.string.page_origin_list, OrginListFragment.class),
    JC_SAMPLE(R.string.page_jc_sample, JcListFragment.class),
    JC_VIEW(R.string.page_jc_view, JcResultFragment.class),
    TEST_SAMPLE(R.string.page_test_sample, JcFragment.class),
    TEST_SAMPLE2(R.string.page_test_sample2, JcFragment2.class),
    NCY(R.string.page_ncy, NcyFragment.class),
    JC_BATCH_VIEW(R.string.page_jc_batch_view, BatchJcFragment.class),
    CY_SAMPLE(R.string.page_cy_sample, CyListFragment.class),
    CY_VIEW(R.string.cy_view, CyViewFragment.class),
    GET_TYPE(R.string.page_get_type, SelectSampleTypeFragment.class),
    GET_SAMPLE(R.string.page_get_sample, SelectSampleFragment.class),
    THREE(R.string.page_three, SelectSampleThreeFragment.class),
    SY_SAMPLE(R.string.page_sy_sample, SyListFragment.class),
    REC_SAMPLE(R.string.page_rec_sample, RecSampleFragment.class),
    KC(R.string.page_kc, KcFragment.class),
    KC_RK(R.string.page_kc_rk, RkFragment.class),
    KC_CK(R.string.page_kc_ck, CkFragment.class),
    KC_PRODUCT(R.string.page_kc_product, KcProductFragment.class),
    /**
     * Each class must be a Fragment subclass with a public no-argument constructor, since
     * Fragment.instantiate creates it by reflection.
     */
    XY(R.string.page_xy, XhListFragment.class);

    /**
     * String resource id shown in the title bar.
     */
    private final int title;
    /**
     * Instantiated by name, with the intent's argument bundle as its arguments.
     */
    private final Class<?> clz;

    /**
     * Both values are fixed per constant and never change.
     */
    SimpleBackPage(int title, Class<?> clz) {
        this.title = title;
        this.clz = clz;
    }

    /**
     * Read by SimpleBackActivity.getTitleId while the base layout is being set up, during
     * onCreate.
     */
    public int getTitle() {
        return title;
    }

    /**
     * The activity passes this class's getName() to Fragment.instantiate.
     */
    public Class<?> getClz() {
        return clz;
    }
}
