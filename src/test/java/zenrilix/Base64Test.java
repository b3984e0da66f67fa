/*
 * Checks that bytes written by EncodeurBase64 come back identical through DecodeurBase64, for
 * random arrays of every length from 0 to 119.
 */
package zenrilix;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Random;

import org.junit.Test;

/**
 * Le décodeur relit ce que l'encodeur écrit: bourrage '=' et lignes de 76 caractères.
 */
public class Base64Test {

    @Test
    public void allerRetour() throws Exception {
        // A fixed seed makes every run test the same bytes, so a failure can be replayed.
        Random hasard = new Random(7);
        // These lengths cover every remainder modulo 3, and so every padding case. They also
        // include the empty array, for which read must return -1 at once.
        for (int longueur = 0; longueur < 120; longueur++) {
            byte[] octets = new byte[longueur];
            hasard.nextBytes(octets);
            StringWriter texte = new StringWriter();
            EncodeurBase64 encodeur = new EncodeurBase64(texte);
            encodeur.write(octets);
            encodeur.close();
            DecodeurBase64 decodeur = new DecodeurBase64(new StringReader(texte.toString()));
            ByteArrayOutputStream lus = new ByteArrayOutputStream();
            int c;
            while ((c = decodeur.read()) != -1) {
                lus.write(c);
            }
            assertArrayEquals(octets, lus.toByteArray());
        }
    }
}
