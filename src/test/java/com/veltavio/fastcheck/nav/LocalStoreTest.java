/*
 * Checks SyncData's static store methods by writing records through them and reading them back
 * within the same test. The tests cover update in place, replacement of child photos, refusal of a
 * duplicate cyhCode, a coordinate box search, per-type replacement of samples, the link from
 * boards to check standards, and a template search answered through a response handler. The photo,
 * order and sample builders set only the fields that the checks read.
 */
package com.veltavio.fastcheck.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.db.CollectionLog;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.jc.CheckStandard;
import com.veltavio.fastcheck.jc.ClothBoards;
import com.veltavio.fastcheck.util.SyncData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local store's reads and writes as SyncData makes them (xUtils DbUtils over SQLite). */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private static Photo photo(String path) {
        Photo p = new Photo();
        p.setFilePath(path);
        return p;
    }

    /**
     * The work order and its collection log share code and cyhCode, and the log carries one photo,
     * /a.jpg, which is checked on read-back.
     */
    private static WorkOrder order(String code, String cyhCode) {
        WorkOrder wo = new WorkOrder();
        wo.setCode(code);
        wo.setCyhCode(cyhCode);
        CollectionLog log = new CollectionLog();
        log.setCode(code);
        log.setCyhCode(cyhCode);
        log.setPhotos(new ArrayList<>(Arrays.asList(photo("/a.jpg"))));
        wo.setCollectionLog(log);
        return wo;
    }

    @Test
    public void aCollectionLogIsUpdatedInPlaceWithItsPhotosReplaced() {
        CollectionLog log = new CollectionLog();
        log.setCyhCode("C1");
        log.setMemo("first");
        log.setPhotos(new ArrayList<>(Arrays.asList(photo("/a.jpg"), photo("/b.jpg"))));
        SyncData.saveCollectionLog(log);
        log.setMemo("second");
        log.setPhotos(new ArrayList<>(Arrays.asList(photo("/c.jpg"))));
        // The second save of the same object updates its row, so the id is unchanged. The photo
        // list is replaced, not appended to, which leaves one photo.
        SyncData.saveCollectionLog(log);

        CollectionLog read = SyncData.getCollectionLogs("C1");
        assertEquals(log.getId(), read.getId());
        assertEquals("second", read.getMemo());
        assertEquals(1, read.getPhotos().size());
        assertEquals("/c.jpg", read.getPhotos().get(0).getFilePath());
        // An unknown cyhCode yields null, not an empty log.
        assertNull(SyncData.getCollectionLogs("C2"));
    }

    @Test
    public void localOrdersComeNewestFirstAndADuplicateSampleNumberIsRefused() {
        SyncData.saveWorkOrder(order("W1", "H1"));
        SyncData.saveWorkOrder(order("W2", "H2"));
        // W3 reuses H1, the sample number of W1, and is refused. That leaves W1 and W2, with the
        // newer W2 listed first.
        SyncData.saveWorkOrder(order("W3", "H1"));
        List<WorkOrder> orders = SyncData.getWorkOrders("");
        assertEquals(2, orders.size());
        assertEquals("W2", orders.get(0).getCode());
        // Reading W1 back also loads its nested collection log and photos.
        assertEquals("/a.jpg", orders.get(1).getCollectionLog().getPhotos().get(0).getFilePath());
        SyncData.deleteWorkOrder("W2");
        assertEquals(1, SyncData.getWorkOrders("").size());
    }

    @Test
    public void nearbyOriginsAreThoseInsideTheBox() {
        SampleOrigin near = new SampleOrigin();
        near.setId(1);
        near.setOriginName("near");
        near.setLatitude("30.2741");
        near.setLongitude("120.1551");
        SampleOrigin sameLatitudeFarAway = new SampleOrigin();
        sameLatitudeFarAway.setId(2);
        sameLatitudeFarAway.setOriginName("far");
        sameLatitudeFarAway.setLatitude("30.2741");
        sameLatitudeFarAway.setLongitude("121.5000");
        SyncData.syncSampleOrigins(Arrays.asList(near, sameLatitudeFarAway));

        // The query point lies 0.0004 from near in both coordinates. far shares the latitude but
        // is 1.3449 off in longitude, so only near is inside the box.
        List<SampleOrigin> found = SyncData.getSampleOrigin(120.1555, 30.2745);
        assertEquals(1, found.size());
        assertEquals("near", found.get(0).getOriginName());
        // A lookup by id string finds origins outside the box as well.
        assertEquals("far", SyncData.getSampelOrign("2").getOriginName());
        assertEquals("near", SyncData.getSampleOrigins(120.1555, 30.2745).get(0).getOriginName());
    }

    @Test
    public void samplesOfOneTypeAreReplacedAndOthersKept() {
        SampleType veg = new SampleType();
        veg.setId(1);
        veg.setCode("1");
        SampleType meat = new SampleType();
        meat.setId(2);
        meat.setCode("2");
        SyncData.syncSamples(meat, Arrays.asList(sample("102", "猪肉", "2")));
        SyncData.syncSamples(veg, Arrays.asList(sample("101", "白菜", "1"), sample("103", "韭菜", "1")));
        // Syncing veg again drops its two earlier samples (101, 103) and keeps only 104, while the
        // meat sample stays.
        SyncData.syncSamples(veg, Arrays.asList(sample("104", "芹菜", "1")));

        assertEquals(1, SyncData.getSamples(veg).size());
        assertEquals("104", SyncData.getSamples(veg).get(0).getCode());
        assertEquals("猪肉", SyncData.getSamples(meat).get(0).getSampleName());
    }

    private static Sample sample(String id, String name, String type) {
        Sample s = new Sample();
        s.setId(id);
        s.setSampleName(name);
        s.setType(type);
        return s;
    }

    @Test
    public void boardsComeBackWithTheirCheckStandard() {
        ClothBoards board = new ClothBoards();
        board.setCode("S1");
        board.setBatchNo(2);
        CheckStandard standard = new CheckStandard();
        standard.setCode("S1");
        board.setCheckStandard(standard);
        // The standard's batch number is never set here. Reading it back as 2 shows that it is
        // taken from the board's batchNo.
        SyncData.saveClothBoards(new ArrayList<>(Arrays.asList(board)));

        List<ClothBoards> boards = SyncData.getClothBoards();
        assertEquals(1, boards.size());
        assertEquals(2, boards.get(0).getCheckStandard().getBatchNo());
        // No standard is stored under S1 with batch 3.
        assertNull(SyncData.getCheckStandard("S1", 3));
    }

    @Test
    public void templetsAreFoundByGroupTypeAndText() {
        // Both templates share parent 1 and type 2, so only the text filter separates them.
        for (String text : new String[]{"样品新鲜", "样品变质"}) {
            Templet t = new Templet();
            t.setParentId(1);
            t.setType(2);
            t.setContent(text);
            SyncData.saveOrUpdateTemple(t);
        }
        final List<String> found = new ArrayList<>();
        // The assertion runs right after this call, so getTemples must deliver its result to
        // onSuccess before returning. Only the template whose text contains the search string is
        // returned.
        SyncData.getTemples(1, 2, "新鲜", new BaseAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String str) {
                for (Templet t : JSONArray.parseArray(str, Templet.class)) {
                    found.add(t.getContent());
                }
            }
        });
        assertEquals(Arrays.asList("样品新鲜"), found);
    }
}
