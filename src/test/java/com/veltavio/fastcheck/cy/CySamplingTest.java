/*
 * Walks a sampler through the sampling form against a stub server for the account caiyang; setUp
 * syncs the local dictionaries and sets a GPS fix. The private helpers stand in for the screens
 * the form opens. Each one presses a field, takes the intent the form started for a result, builds
 * that activity, acts on it, and hands its result code and intent back with receiveResult, because
 * Robolectric starts nothing by itself. The tests check the form's validation order, local saving
 * and uploading, refusal of codes already in use, the record list, the remembered last record,
 * photos, new specific samples and task templets. They read both the stub server's store and
 * SyncData's local records.
 */
package com.veltavio.fastcheck.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SplashActivity;
import com.veltavio.fastcheck.camera.CameraActivity;
import com.veltavio.fastcheck.camera.CameraSurfaceView;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.zxing.CaptureActivity;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sampling as a sampler does it: the form, its pickers, saving, uploading and the list. */
@RunWith(RobolectricTestRunner.class)
public class CySamplingTest {

    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("caiyang");
        Context app = RuntimeEnvironment.getApplication();
        // the local dictionaries, as the login fills them
        SyncData.syncDic();
        SykcSupport.waitFor(() -> size(SyncData.getSampleTypes()) >= 2 && size(SyncData.getSamples()) >= 3
                && size(SyncData.getSampleSampleThree()) >= 6);
        // where the sampler stands
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A last-known GPS fix, so that screens which locate the sampler get a position at once.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int size(List<?> rows) {
        // A null list counts as empty, so the wait in setUp can poll before the dictionaries
        // exist.
        return rows == null ? 0 : rows.size();
    }

    private static CyEditActivity newForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyEditActivity.class);
        // An empty WorkOrder opens a new record, the same kind the list's add button sends with id
        // 0.
        intent.putExtra("wo", new WorkOrder());
        return Robolectric.buildActivity(CyEditActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the work queued on the main looper, such as the receiver that a scan broadcast
        // triggers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the scan button: the scanner opens; its code comes back as the scanner's broadcast. */
    private static void scan(Activity form, int button, String code) {
        form.findViewById(button).performClick();
        // The form must start the scanner. The code itself is then delivered as a broadcast with
        // the code in its text extra, as the scanner would send it.
        assertEquals(CaptureActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        form.sendBroadcast(new Intent("com.surridge.fastcheck.qrcode").putExtra("text", code));
        // Without idling here, the receiver would not have run before the caller reads the form.
        idle();
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static ListView listIn(View v) {
        // A depth-first search that returns the first ListView in the tree, or null when the tree
        // has none.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Presses the field, picks the row showing item in the list screen it opens, hands the pick back. */
    private static void pick(Activity form, int field, final String item) throws Exception {
        form.findViewById(field).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        final Activity picker = start(started.intent);
        final ListView list = listIn(picker.getWindow().getDecorView());
        // A one-element array lets the lambda pass the index it finds out to the click below.
        final int[] row = {-1};
        // Rows arrive asynchronously, so this polls until a row whose name view shows the item
        // exists. A null adapter only means the rows are not there yet.
        SykcSupport.waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is inflated fresh from the adapter to read its text, whatever the list
                // has laid out so far.
                View cell = adapter.getView(i, null, list);
                if (item.equals(((TextView) cell.findViewById(R.id.name)).getText().toString())) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Clicking the row must finish the picker with its choice. The picker's result is then
        // handed to the form, as the system would do on return.
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void memo(Activity form, String memo) throws Exception {
        form.findViewById(R.id.memoTv).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity editor = start(started.intent);
        ((EditText) editor.findViewById(R.id.mEditText)).setText(memo);
        // rightTv confirms the memo editor and sets its result.
        editor.findViewById(R.id.rightTv).performClick();
        shadowOf(form).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static void address(Activity form, String address) throws Exception {
        form.findViewById(R.id.cyAddressTv).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity map = start(started.intent);
        ((EditText) map.findViewById(R.id.map_address)).setText(address);
        // The map screen returns the typed address in its result; CyEditorsTest covers that screen
        // on its own.
        map.findViewById(R.id.title_right_iv).performClick();
        shadowOf(form).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }

    private static void photo(Activity form) {
        form.findViewById(R.id.addPhoto).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        CameraSurfaceView surface = (CameraSurfaceView) camera.findViewById(R.id.surfaceView);
        // As in CameraActivityTest, surfaceCreated is called by hand because no real surface
        // exists.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        camera.findViewById(R.id.fab).performClick();
        // Shoot, then confirm, so that the camera returns a filePath result to the form.
        camera.findViewById(R.id.sure).performClick();
        shadowOf(form).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** Every rule of the form in its order: each upload is refused until the field it names is given. */
    @Test
    public void anIncompleteFormIsRefusedFieldByField() throws Exception {
        CyEditActivity form = newForm();
        // Each press of upload stops at the first missing field. The order here therefore follows
        // the form's checks: bag code, type, sample, specific sample, booth, address, photo.
        form.findViewById(R.id.upload).performClick();
        assertEquals("请先扫描采样器具编码！", ShadowToast.getTextOfLatestToast());
        scan(form, R.id.getCyhCode, "CYH900001");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择样品类型", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.cyTypeTv, "蔬菜");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择样品", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.cyNameTv, "韭菜");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择具体样品", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.cyNameTvThree, "宽叶韭菜");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择摊位号或扫描商户营业执照", ShadowToast.getTextOfLatestToast());
        pick(form, R.id.cyOriginTv, "城东农贸市场2号摊位");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择样品地址", ShadowToast.getTextOfLatestToast());
        address(form, "城东路1号");
        form.findViewById(R.id.upload).performClick();
        assertEquals("请先拍照！", ShadowToast.getTextOfLatestToast());
        // a new type drops the sample chosen under the old one
        pick(form, R.id.cyTypeTv, "肉类");
        assertEquals("", text(form, R.id.cyNameTv));
        form.findViewById(R.id.upload).performClick();
        assertEquals("请选择样品", ShadowToast.getTextOfLatestToast());
        // None of the refused uploads reached the server.
        assertTrue(server.store.find("workOrders", "cyhCode", "CYH900001") == null);
    }

    /** Two records: one kept on the device, one uploaded; both in the list; the uploaded one opens from the server. */
    @Test
    public void saveOneUploadAnotherAndSeeBothInTheList() throws Exception {
        final CyEditActivity form = newForm();
        scan(form, R.id.getCyhCode, "CYH900011");
        pick(form, R.id.cyTypeTv, "蔬菜");
        pick(form, R.id.cyNameTv, "白菜");
        pick(form, R.id.cyNameTvThree, "娃娃菜");
        pick(form, R.id.cyOriginTv, "城东农贸市场1号摊位");
        address(form, "城东路1号");
        memo(form, "早市");
        photo(form);
        // A local save clears the bag code for the next record; the other choices stay in the
        // form.
        form.findViewById(R.id.save).performClick();
        assertEquals("本地保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.cyhCode));

        scan(form, R.id.getCyhCode, "CYH900012");
        // Only a new bag code and a photo are given. The kept choices carry over, as the uploaded
        // sampleThree of 娃娃菜 confirms.
        photo(form);
        form.findViewById(R.id.getCodeTv).performClick();
        // getCodeTv fetches a sample code, and the wait ends once the field holds a code starting
        // with CY.
        SykcSupport.waitFor(() -> text(form, R.id.cyCodeEt).startsWith("CY"));
        final String code = text(form, R.id.cyCodeEt);
        form.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(form::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        JSONObject up = server.store.find("workOrders", "cyhCode", "CYH900012");
        assertEquals(code, up.getString("code"));
        assertEquals("娃娃菜", up.getString("sampleThree"));
        assertEquals("早市", up.getJSONObject("collectionLog").getString("memo"));
        // On the server, the uploaded photo's filePath is an http URL rather than the local file
        // the camera wrote.
        assertTrue(up.getJSONObject("collectionLog").getJSONArray("photos").getJSONObject(0).getString("filePath").startsWith("http://"));

        // the list: the local record first, then the server's
        SimpleBackActivity page = openList();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycleView);
        // The wait covers both the adapter count and the laid-out children, because getChildAt
        // below needs the rows laid out.
        SykcSupport.waitFor(() -> list.getAdapter().getItemCount() >= 2 && list.getChildCount() >= 2);
        // its add button opens an empty form
        page.findViewById(R.id.title_right_iv).performClick();
        Intent add = shadowOf(page).getNextStartedActivity();
        assertEquals(CyEditActivity.class.getName(), add.getComponent().getClassName());
        // The add button starts the form with an empty WorkOrder whose id is 0.
        assertEquals(0, ((WorkOrder) add.getSerializableExtra("wo")).getId());
        View local = list.getChildAt(0);
        View uploaded = list.getChildAt(1);
        // Each row shows the specific sample and the bag code with its middle masked: CYH900011
        // appears as CYH***011.
        assertTrue(((TextView) local.findViewById(R.id.sampleName)).getText().toString().startsWith("娃娃菜(CYH***011)"));
        // uploadFlag is visible on the record kept on the device and gone on the uploaded one.
        assertEquals(View.VISIBLE, local.findViewById(R.id.uploadFlag).getVisibility());
        assertTrue(((TextView) uploaded.findViewById(R.id.sampleName)).getText().toString().startsWith("娃娃菜(CYH***012)"));
        assertEquals(View.GONE, uploaded.findViewById(R.id.uploadFlag).getVisibility());

        // the uploaded one opens with its fields and photo from the server
        uploaded.performClick();
        // An uploaded record opens in a view that fills its fields from the server, so the test
        // waits for the code to arrive.
        final SimpleBackActivity view = (SimpleBackActivity) start(shadowOf(page).getNextStartedActivity());
        SykcSupport.waitFor(() -> text(view, R.id.cyCodeEt).equals(code));
        assertEquals("城东农贸市场1号摊位", text(view, R.id.cyOriginTv));
        assertEquals("早市", text(view, R.id.memoTv));
        final ViewGroup photos = (ViewGroup) view.findViewById(R.id.imageArea);
        assertEquals(1, photos.getChildCount());
        // The photo is loaded from its server URL, so the test waits for its drawable.
        SykcSupport.waitFor(() -> ((android.widget.ImageView) photos.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
    }

    /** Scanned codes: a merchant's licence fills the booth, an unknown one is refused; a bag or sample code in use is refused. */
    @Test
    public void scannedCodesFillTheBoothAndDuplicatesAreRefused() throws Exception {
        final CyEditActivity form = newForm();
        // The scanned licence is looked up, and the booth field is filled with that merchant's
        // booth.
        scan(form, R.id.getShCode, "91330100MA2B000033");
        SykcSupport.waitFor(() -> text(form, R.id.cyOriginTv).length() > 0);
        assertEquals("城东农贸市场3号摊位", text(form, R.id.cyOriginTv));
        scan(form, R.id.getShCode, "91330100XXXXXXXXXX");
        // An unknown licence clears the booth field and shows a toast.
        SykcSupport.waitFor(() -> text(form, R.id.cyOriginTv).isEmpty());
        assertEquals("未找到该商户的摊位信息", ShadowToast.getTextOfLatestToast());
        scan(form, R.id.getShCode, "91330100MA2B000033");
        SykcSupport.waitFor(() -> text(form, R.id.cyOriginTv).length() > 0);

        ((EditText) form.findViewById(R.id.cyCodeEt)).setText("SY20240001");
        SykcSupport.waitFor(() -> text(form, R.id.cyCodeEt).isEmpty());
        assertEquals("样品编码重复，请重新输入", ShadowToast.getTextOfLatestToast());

        scan(form, R.id.getCyhCode, "CYH000101");
        pick(form, R.id.cyTypeTv, "蔬菜");
        pick(form, R.id.cyNameTv, "白菜");
        pick(form, R.id.cyNameTvThree, "小白菜");
        address(form, "城东路1号");
        photo(form);
        form.findViewById(R.id.upload).performClick();
        // CYH000101 is already known to the server, so the upload is refused with a message that
        // names the code, and the form stays open.
        SykcSupport.waitFor(() -> "采样袋编码已存在：CYH000101".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!form.isFinishing());

        // kept on the device, the same bag code cannot be saved twice; the sampler who must take photos
        // gets the bag's photo from the scanner
        form.findViewById(R.id.getCyhCode).performClick();
        // For this sampler the scanner is started with withPhoto set to true, and its broadcast
        // can carry an imagePath for the bag's photo.
        assertTrue(shadowOf(form).getNextStartedActivity().getBooleanExtra("withPhoto", false));
        form.sendBroadcast(new Intent("com.surridge.fastcheck.qrcode").putExtra("text", "CYH900021")
                .putExtra("imagePath", new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "bag.jpg").getPath()));
        idle();
        // Three children: the photo taken earlier, the bag photo from the scan, and the add-photo
        // cell.
        assertEquals(3, ((ViewGroup) form.findViewById(R.id.imageArea)).getChildCount());
        form.findViewById(R.id.save).performClick();
        assertEquals("本地保存成功", ShadowToast.getTextOfLatestToast());
        scan(form, R.id.getCyhCode, "CYH900021");
        photo(form);
        form.findViewById(R.id.save).performClick();
        // A second local save with the same bag code is refused, and the code stays in the form.
        assertEquals("本地保存失败,样本编号重复", ShadowToast.getTextOfLatestToast());
        assertEquals("CYH900021", text(form, R.id.cyhCode));
    }

    /** A complete form for the bag code, up to the photo; the caller saves or uploads it. */
    private CyEditActivity filledForm(String bagCode) throws Exception {
        CyEditActivity form = newForm();
        scan(form, R.id.getCyhCode, bagCode);
        pick(form, R.id.cyTypeTv, "肉类");
        pick(form, R.id.cyNameTv, "猪肉");
        pick(form, R.id.cyNameTvThree, "五花肉");
        pick(form, R.id.cyOriginTv, "城东农贸市场2号摊位");
        address(form, "城东路2号");
        // The form is complete but not yet saved; the caller decides whether to save or upload it.
        photo(form);
        return form;
    }

    /** From the app's start (logged in): the main screen's 采样 entry. */
    private static SimpleBackActivity openList() throws Exception {
        // The splash's next activity must be the main screen, as when a login is already saved.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity home = start(shadowOf(splash).getNextStartedActivity());
        assertTrue(home instanceof MainActivity);
        home.findViewById(R.id.cy).performClick();
        // The main screen's cy entry opens the record list in a SimpleBackActivity.
        return (SimpleBackActivity) start(shadowOf(home).getNextStartedActivity());
    }

    /** A record kept on the device opens from the list in the form, and uploading it removes the local copy. */
    @Test
    public void aLocalRecordIsUploadedLaterFromTheList() throws Exception {
        filledForm("CYH900031").findViewById(R.id.save).performClick();
        // The save stores exactly one local work order.
        assertEquals(1, SyncData.getWorkOrders("").size());

        SimpleBackActivity page = openList();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycleView);
        SykcSupport.waitFor(() -> list.getChildCount() >= 1);
        list.getChildAt(0).performClick();
        final CyEditActivity form = (CyEditActivity) start(shadowOf(page).getNextStartedActivity());
        assertEquals("CYH900031", text(form, R.id.cyhCode));
        assertEquals("五花肉", text(form, R.id.cyNameTvThree));
        // The image area holds one photo plus the add-photo cell.
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.imageArea)).getChildCount() - 1);
        form.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(form::isFinishing);
        // A successful upload removes the local copy.
        assertEquals(0, SyncData.getWorkOrders("").size());
        assertEquals("城东路2号", server.store.find("workOrders", "cyhCode", "CYH900031").getString("addressName"));
        // the list hears of it and shows the record as uploaded
        SykcSupport.waitFor(() -> list.getChildCount() >= 1
                && list.getChildAt(0).findViewById(R.id.uploadFlag).getVisibility() == View.GONE);
    }

    /** A record kept on the device and reopened later keeps its sampling time, also when it is saved again. */
    @Test
    public void aReopenedLocalRecordKeepsItsSamplingTime() throws Exception {
        filledForm("CYH900071").findViewById(R.id.save).performClick();
        String sampled = SyncData.getWorkOrders("").get(0).getCollectionLog().getCollectDate();
        // More than a second passes, so a sampling time taken afresh on reopening or saving would
        // not match the saved one.
        Thread.sleep(1100);

        SimpleBackActivity page = openList();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycleView);
        SykcSupport.waitFor(() -> list.getChildCount() >= 1);
        list.getChildAt(0).performClick();
        CyEditActivity form = (CyEditActivity) start(shadowOf(page).getNextStartedActivity());
        assertEquals(sampled, text(form, R.id.cyTimeTv));
        form.findViewById(R.id.save).performClick();
        // Saving again keeps the original sampling time.
        assertEquals(sampled, SyncData.getWorkOrders("").get(0).getCollectionLog().getCollectDate());
    }

    /** Two records saved in turn from one form keep their own memo and photos; one reopened from the list is saved again. */
    @Test
    public void eachLocalSaveKeepsItsOwnLogAndCanBeSavedAgain() throws Exception {
        CyEditActivity form = filledForm("CYH900061");
        memo(form, "A的备注");
        photo(form);
        form.findViewById(R.id.save).performClick();
        scan(form, R.id.getCyhCode, "CYH900062");
        memo(form, "B的备注");
        photo(form);
        form.findViewById(R.id.save).performClick();
        List<WorkOrder> local = SyncData.getWorkOrders("");
        // Local records come back newest first. Index 0 is B, with its one photo. Index 1 is A,
        // with the photo from filledForm plus the one added here, so each save kept its own memo
        // and photos.
        assertEquals("B的备注", local.get(0).getCollectionLog().getMemo());
        assertEquals(1, local.get(0).getCollectionLog().getPhotos().size());
        assertEquals("A的备注", local.get(1).getCollectionLog().getMemo());
        assertEquals(2, local.get(1).getCollectionLog().getPhotos().size());

        SimpleBackActivity page = openList();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.recycleView);
        SykcSupport.waitFor(() -> list.getChildCount() >= 2);
        // The first row is B, the newest record. Saving it again updates its memo instead of being
        // refused as a duplicate bag code.
        list.getChildAt(0).performClick();
        CyEditActivity again = (CyEditActivity) start(shadowOf(page).getNextStartedActivity());
        memo(again, "B改");
        again.findViewById(R.id.save).performClick();
        assertEquals("本地保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("B改", SyncData.getWorkOrders("").get(0).getCollectionLog().getMemo());
    }

    /** With "remember" set, a new form starts from the last uploaded record, without its codes (the address is located anew). */
    @Test
    public void theLastRecordIsRememberedWhenTheSettingIsOn() throws Exception {
        // Turns on the remember setting under the key cy_rember before any form is built.
        com.veltavio.fastcheck.util.GotyeService.setLocalBooleanData(RuntimeEnvironment.getApplication(), "cy_rember", true);
        final CyEditActivity first = filledForm("CYH900041");
        first.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(first::isFinishing);

        CyEditActivity next = newForm();
        // The remembered form drops the bag code and photos, leaving only the add-photo cell, but
        // keeps the type, specific sample and booth.
        assertEquals("", text(next, R.id.cyhCode));
        assertEquals("肉类", text(next, R.id.cyTypeTv));
        assertEquals("五花肉", text(next, R.id.cyNameTvThree));
        assertEquals("城东农贸市场2号摊位", text(next, R.id.cyOriginTv));
        assertEquals(1, ((ViewGroup) next.findViewById(R.id.imageArea)).getChildCount());
        scan(next, R.id.getCyhCode, "CYH900042");
        address(next, "城东路3号");
        photo(next);
        next.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(next::isFinishing);
        // The second upload carries the remembered specific sample.
        assertEquals("五花肉", server.store.find("workOrders", "cyhCode", "CYH900042").getString("sampleThree"));
    }

    /** A photo opens full screen when tapped and is dropped by its cross. */
    @Test
    public void aPhotoOpensFullScreenAndCanBeRemoved() throws Exception {
        CyEditActivity form = newForm();
        photo(form);
        ViewGroup area = (ViewGroup) form.findViewById(R.id.imageArea);
        // One photo plus the add-photo cell.
        assertEquals(2, area.getChildCount());
        area.getChildAt(0).performClick();
        // Tapping a photo starts a full-screen viewer.
        Intent detail = shadowOf(form).getNextStartedActivity();
        Activity viewer = start(detail);
        assertTrue(((android.widget.ImageView) viewer.findViewById(R.id.photo_view)) != null);
        area.getChildAt(0).findViewById(R.id.imageClear).performClick();
        // The cross removes the photo and leaves only the add-photo cell.
        assertEquals(1, area.getChildCount());
    }

    /** The specific-sample picker adds a name under the chosen sample, and it can be picked at once. */
    @Test
    public void aSpecificSampleIsAddedFromItsPicker() throws Exception {
        CyEditActivity form = newForm();
        pick(form, R.id.cyTypeTv, "蔬菜");
        pick(form, R.id.cyNameTv, "韭菜");
        form.findViewById(R.id.cyNameTvThree).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = start(started.intent);
        // The picker's add button opens the editor for a new name under the sample chosen on the
        // form.
        picker.findViewById(R.id.title_right_iv).performClick();
        final Activity editor = start(shadowOf(picker).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.et_name)).setText("细叶韭菜");
        editor.findViewById(R.id.title_right_iv).performClick();
        SykcSupport.waitFor(editor::isFinishing);
        // The new entry is stored under UpperLevelsId 103, the parent that this picker was opened
        // for.
        assertEquals("103", server.store.find("sampleThrees", "SimpleName", "细叶韭菜").getString("UpperLevelsId"));
        // pick opens the picker anew, so the new name can be picked without a resync.
        pick(form, R.id.cyNameTvThree, "细叶韭菜");
        assertEquals("细叶韭菜", text(form, R.id.cyNameTvThree));
    }

    /** The task source is picked from the templets (a new one added there first), the client's answer from a dialog; both go up with the record. */
    @Test
    public void theTaskSourceIsPickedFromTemplets() throws Exception {
        CyEditActivity form = filledForm("CYH900051");
        form.findViewById(R.id.cyTaskTv).performClick();
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = start(started.intent);
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.templet_list);
        // templet_empty is shown while no templet exists.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.templet_empty).getVisibility());
        picker.findViewById(R.id.title_right_iv).performClick();
        Activity editor = start(shadowOf(picker).getNextStartedActivity());
        ((EditText) editor.findViewById(R.id.et_name)).setText("市场抽检");
        editor.findViewById(R.id.title_right_iv).performClick();
        // The new templet appears in the picker's list without the picker being reopened.
        SykcSupport.waitFor(() -> list.getChildCount() > 0
                && "市场抽检".equals(((TextView) list.getChildAt(0).findViewById(R.id.templetContent)).getText().toString()));
        list.getChildAt(0).performClick();
        // Clicking a templet sets the picker's result, which is then handed back to the form.
        shadowOf(form).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("市场抽检", text(form, R.id.cyTaskTv));
        form.findViewById(R.id.cyClientTv).performClick();
        ListView answers = (ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // The client answer comes from a dialog list, and row 1 is the second answer.
        answers.performItemClick(answers.getAdapter().getView(1, null, answers), 1, 1);
        assertEquals("否", text(form, R.id.cyClientTv));
        form.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(form::isFinishing);
        // Both choices go up with the record as taskName and clientName.
        assertEquals("市场抽检", server.store.find("workOrders", "cyhCode", "CYH900051").getString("taskName"));
        assertEquals("否", server.store.find("workOrders", "cyhCode", "CYH900051").getString("clientName"));
    }
}
