/*
 * Evaluates transition-condition formulas of the example study against a suivi holding qcu=2 and
 * qcm=1, checking operator priority, functions, left-to-right grouping and the constant e. The
 * study is loaded from its XML file by a path relative to the working directory.
 */
package zenrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Formules des conditions d'enchaînement, sur l'étude de cas d'exemple.
 */
public class FormuleTest {

    @Test
    public void prioritesEtFonction() throws Exception {
        EtudeDeCas edc = new EtudeDeCas(new File("src/main/webapp/WEB-INF/etudes_de_cas/exemple/exemple/exemple.xml"), null);
        SuiviEDC suivi = new SuiviEDC("exemple");
        suivi.setValeurVariable("qcu", 2.0);
        suivi.setValeurVariable("qcm", 1.0);
        // sqrt(2*8) + 1*2 = 6: la multiplication passe avant l'addition, la comparaison en dernier
        assertTrue(edc.testCondition("sqrt(qcu*8)+qcm*2>5", suivi));
        assertFalse(edc.testCondition("sqrt(qcu*8)+qcm*2>6", suivi));
        // abs(1-4)*2+1 = 3*2+1 = 7, and = tests for equality.
        assertTrue(edc.testCondition("abs(qcm-4)*2+1=7", suivi));
        // Opérateurs répétés: de gauche à droite
        assertEquals(5.0, new Formule("10-2-3", edc, suivi).evaluer(), 0);
        assertEquals(2.0, new Formule("8/2/2", edc, suivi).evaluer(), 0);
        // The leading minus negates qcu alone before the addition: -2+1.
        assertEquals(-1.0, new Formule("-qcu+qcm", edc, suivi).evaluer(), 0);
        // Un signe (après un opérateur) ne cache pas la soustraction qui suit: -2-1+2
        assertEquals(-1.0, new Formule("qcu*-1-qcm+2", edc, suivi).evaluer(), 0);
        // La constante e n'est pas un exposant: (2*e)+1 et (2^e)^2
        assertEquals(2 * Math.E + 1, new Formule("qcu*e+1", edc, suivi).evaluer(), 1e-9);
        assertEquals(Math.pow(2, 2 * Math.E), new Formule("qcu^e^2", edc, suivi).evaluer(), 1e-9);
    }
}
