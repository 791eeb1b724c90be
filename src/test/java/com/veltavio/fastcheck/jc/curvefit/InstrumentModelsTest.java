package com.veltavio.fastcheck.jc.curvefit;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.veltavio.fastcheck.db.TestResult;
import com.veltavio.stubhost.InstrumentStandIn;
import com.veltavio.stubhost.ShadowInstrumentDevice;
import com.veltavio.stubhost.ShadowInstrumentSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The instrument models against the instrument stand-in: the A5 frames, the enzyme-inhibition
 * ratio and ΔA, the end-point absorbance through the standard curve, a short reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowInstrumentDevice.class, ShadowInstrumentSocket.class})
public class InstrumentModelsTest {
    private static final String MAC = "00:11:22:33:44:55";

    @After
    public void tearDown() {
        InstrumentStandIn.reset();
    }

    private static BluetoothSocket connect() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        return socket;
    }

    private static int[] fill(int n, int v) {
        int[] a = new int[n];
        Arrays.fill(a, v);
        return a;
    }

    @Test
    public void enzymeInhibitionGivesRatioAndDeltaAAgainstTheControlWell() throws Exception {
        // Worked numbers against the control well's ΔA of 0.300: well 2, log10(4112/2911) = 0.150,
        // gives (0.300 − 0.150) / 0.300 = 50 %; well 7 ends equal to its begin, so ΔA is 0 and the
        // ratio is 100 %.
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-2800", 8);
        // control (well 1): log10(4112/2060) = 0.300
        int[] end = {2060, 2911, 3500, 1000, 2200, 2060, 4112, 2060};
        MZ2800PesticideResidues model = new MZ2800PesticideResidues(connect(), 8, 1, 50, 1);
        assertEquals(0, model.device_adjust_zero());
        assertEquals(0, mz.getFilter());
        mz.setReaction(fill(8, 4112), end);
        assertEquals(0, model.device_check_begin());
        assertEquals(0, model.device_check_end());
        boolean[] positive = model.result_check();
        assertArrayEquals(new double[]{0.300, 0.150, 0.070, 0.614, 0.272, 0.300, 0, 0.300}, model.get_deltaA(), 1e-9);
        // 50 %; 76.67 %; -104.67 % kept below -20; -9.33 % folded to 9.33; 0; 100
        assertArrayEquals(new double[]{0, 50, 76.667, -104.667, 9.333, 0, 100, 0}, model.get_inhibition_ratio(), 1e-3);
        // positive only above the threshold
        assertArrayEquals(new boolean[]{false, false, true, false, false, false, true, false}, positive);
        // check_end closes the run; every test calls it last.
        model.check_end();
    }

    @Test
    public void aControlWellThatDoesNotReactGivesNoResultInsteadOfAllNegative() throws Exception {
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-2800", 8);
        // Only well 1, the control, ends equal to its begin, so its ΔA is 0 and no ratio can be
        // formed against it; result_check must return null rather than a row of negatives.
        int[] end = fill(8, 2060);
        end[0] = 4112;
        MZ2800PesticideResidues model = new MZ2800PesticideResidues(connect(), 8, 1, 50, 1);
        assertEquals(0, model.device_adjust_zero());
        mz.setReaction(fill(8, 4112), end);
        assertEquals(0, model.device_check_begin());
        assertEquals(0, model.device_check_end());
        assertNull(model.result_check());
        model.check_end();
    }

    @Test
    public void aMissingBeginReadingGivesNoResultInsteadOfAllNegative() throws Exception {
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-2200", 8);
        mz.setChannels(fill(8, 2060));
        // the begin reading failed (its values are null), the end reading came
        AbsorbanceEnzymeInhibitionModel[] models = {new MZ2200PesticideResidues(connect(), 8, 1, 50, 1),
                new HuiKang2200PesticideResidues(connect(), 8, 1, 50, 1)};
        for (AbsorbanceEnzymeInhibitionModel model : models) {
            assertEquals(0, model.device_adjust_zero());
            assertEquals(0, model.device_check_end());
            assertNull(model.result_check());
            model.check_end();
        }
    }

    @Test
    public void theMz2200ReadsAdValuesWithAHighLowByteUnsigned() throws Exception {
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-2200", 8);
        // well 2 ends at 2200 = 0x0898: log10(4112/2200) = 0.272
        int[] end = fill(8, 2060);
        // The low byte 0x98 is 152, above 127, so a signed byte read would give −104 and a wrong
        // value; reading it unsigned gives 8 × 256 + 152 = 2200.
        end[1] = 2200;
        MZ2200PesticideResidues model = new MZ2200PesticideResidues(connect(), 8, 1, 50, 1);
        assertEquals(0, model.device_adjust_zero());
        mz.setReaction(fill(8, 4112), end);
        assertEquals(0, model.device_check_begin());
        assertEquals(0, model.device_check_end());
        model.result_check();
        assertEquals(0.272, model.get_deltaA()[1], 1e-9);
        model.check_end();
    }

    @Test
    public void theNinetySixWellPlateOpensItsDoorAndReadsEveryWell() throws Exception {
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-5100", 96);
        int[] end = fill(96, 2060);
        end[95] = 2911;
        MZ5100PesticideResidues model = new MZ5100PesticideResidues(connect(), 96, 1, 40, 1);
        // The 96-well model takes toggle_door in place of zeroing, and the test checks afterwards
        // that the door is open.
        assertEquals(0, model.toggle_door());
        mz.setReaction(fill(96, 4112), end);
        assertEquals(0, model.device_check_begin());
        assertEquals(0, model.device_check_end());
        // The last well, log10(4112/2911), gives 50 %, which here counts as positive; the model
        // was built with 40 where the 8-well ones use 50.
        assertEquals(true, model.result_check()[95]);
        assertEquals(50, model.get_inhibition_ratio()[95], 1e-9);
        assertEquals(true, mz.isDoorOpen());
        model.check_end();
    }

    @Test
    public void endPointReadsAbsorbanceAndConcentrationFromTheStandardCurve() throws Exception {
        InstrumentStandIn hk = InstrumentStandIn.add(MAC, "HuiKang3100", 8);
        HuiKang3100EndPointAbsorbance model = new HuiKang3100EndPointAbsorbance(connect(), 3);
        // The straight line through (0, 0), (0.5, 10) and (1.0, 20) makes the concentration 20 ×
        // absorbance.
        model.fit(CurveFitter.STRAIGHT_LINE, new double[]{0, 0.5, 1.0}, new double[]{0, 10, 20});
        model.setLimitLow("2");
        model.setLimitHigh("10");
        hk.setChannels(fill(8, 10000));
        assertEquals(0, model.device_adjust_zero());
        assertEquals(3, hk.getFilter());
        // abs 0, log10(10000/5000)=0.301, log10(10000/1000)=1, log10(10000/7500)=0.125
        hk.setChannels(10000, 5000, 1000, 7500, 10000, 10000, 10000, 0);
        List<TestResult> results = model.result_check();
        assertEquals(8, results.size());
        double[] abs = new double[8], cons = new double[8];
        int[] qualitative = new int[8];
        for (int i = 0; i < 8; i++) {
            abs[i] = results.get(i).getAbs();
            cons[i] = results.get(i).getCons();
            qualitative[i] = results.get(i).getQualitative();
        }
        // A channel reading of 0 gives absorbance 4, which maps to 80 on the curve.
        assertArrayEquals(new double[]{0, 0.301, 1, 0.125, 0, 0, 0, 4}, abs, 1e-9);
        assertArrayEquals(new double[]{0, 6.02, 20, 2.5, 0, 0, 0, 80}, cons, 1e-9);
        // With the limits at 2 and 10: 0 gives 0, 2.5 and 6.02 give 2, and 20 and 80 give 1.
        assertArrayEquals(new int[]{0, 2, 1, 2, 0, 0, 0, 1}, qualitative);
        // getCheck_value keeps the raw channel reading, not the absorbance.
        assertEquals(7500, model.getCheck_value()[3], 0);
        model.check_end();
    }

    @Test
    public void endPointReadsAbsorbanceWhereTheDecimalPointIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal point; the model must still give
        // absorbance 0.301 for 10000 against 5000.
        Locale.setDefault(Locale.GERMANY);
        try {
            InstrumentStandIn hk = InstrumentStandIn.add(MAC, "HuiKang3100", 8);
            HuiKang3100EndPointAbsorbance model = new HuiKang3100EndPointAbsorbance(connect(), 3);
            model.fit(CurveFitter.STRAIGHT_LINE, new double[]{0, 0.5, 1.0}, new double[]{0, 10, 20});
            hk.setChannels(fill(8, 10000));
            assertEquals(0, model.device_adjust_zero());
            hk.setChannels(fill(8, 5000));
            assertEquals(0.301, model.result_check().get(0).getAbs(), 1e-9);
            model.check_end();
        } finally {
            // The default locale is restored even if an assertion fails, so later tests keep their
            // locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aShortReplyGivesNoReading() throws Exception {
        InstrumentStandIn hk = InstrumentStandIn.add(MAC, "HuiKang3100", 8);
        HuiKang3100EndPointAbsorbance model = new HuiKang3100EndPointAbsorbance(connect(), 0);
        model.fit(CurveFitter.STRAIGHT_LINE, new double[]{0, 1}, new double[]{0, 1});
        // A reply cut to 20 bytes is too short to decode. Without zeroing first, result_check must
        // return null rather than a partial list.
        hk.setReplyLength(20);
        assertNull(model.result_check());
        model.check_end();
    }
}
