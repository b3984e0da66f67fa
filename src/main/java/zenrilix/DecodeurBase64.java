/*
 * Turns Base64 text read from a Reader back into bytes, served one at a time through
 * InputStream.read. read hands out bytes from a 24-bit buffer and calls lire only once every
 * decoded byte has been returned. lire packs up to four characters into that buffer and records
 * how many whole bytes they make. Decoding stops for good at the first '=' or at the end of the
 * text, and read then keeps returning -1.
 */
package zenrilix;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Décodeur Base64 : restitue le flux binaire d'un texte en Base64
 * (contrepartie d'EncodeurBase64).
 */
public class DecodeurBase64 extends InputStream {
    // 64 caractères pour stocker 6 bits dans 1 caractère
    private static final String cars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Reader reader = null; // contient le texte lu
    /**
     * Holds the 24 bits of one group of up to four characters, with the first character in the
     * highest bits.
     */
    private int buffer = 0; // contient les octets décodés
    private int nboctets = 0; // nombre d'octets décodés dans le buffer
    private int position = 0; // prochain octet du buffer à rendre
    private boolean fin = false; // fin du texte ou '=' atteint

  /**
   * Création du décodeur
   * @param r Reader (flux en caractères)
   */
    public DecodeurBase64 (Reader r) {
        super();
        reader = r;
    }

  /**
   * Lecture d'un octet
   * @return Octet décodé, ou -1 à la fin
   * @exception IOException Exception levée en cas d'erreur d'E/S ou de caractère non Base64
   */
    @Override
    public int read () throws IOException {
        // When the buffer is used up, the next group is decoded. If lire finds no whole byte,
        // nboctets stays 0 and the second test reports the end.
        if (position == nboctets) {
            lire ();
        }
        if (position == nboctets) {
            return -1;
        }
        // L'octet n du groupe est dans les bits 23-16, 15-8 ou 7-0.
        int b = (buffer >>> (16 - position * 8)) & 0xff;
        position++;
        return b;
    }

    /**
     * Fin de lecture
     * @exception IOException Exception levée en cas d'erreur d'E/S
     */
    @Override
    public void close() throws IOException {
        reader.close();
    }

  // lire jusqu'à 4 caractères et les décoder en 3 octets au plus dans le buffer
    private void lire () throws IOException {
        buffer = 0;
        nboctets = 0;
        position = 0;
        int nbcars = 0;
        while (!fin && nbcars < 4) {
            int c = reader.read ();
            // Once fin is set, the loop never reads again, so any text after the first '=' is
            // ignored.
            if (c == -1 || c == '=') {
                fin = true;
            } else if (c == '\n' || c == '\r') {
                // les fins de ligne sont ignorées
            } else {
                int valeur = cars.indexOf (c);
                // Any other character, a space included, aborts the read with an IOException.
                if (valeur == -1) {
                    throw new IOException ("Caractère non Base64: " + (char) c);
                }
                // Le caractère n du groupe donne les bits 23-18, 17-12, 11-6 ou 5-0.
                buffer |= valeur << (18 - nbcars * 6);
                nbcars++;
            }
        }
        // 4 caractères donnent 3 octets, 3 en donnent 2 et 2 en donnent 1.
        if (nbcars > 1) {
            nboctets = nbcars - 1;
        }
    }

}
