package zenrilix;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Encodeur Base64 : intégre un flux binaire avec Base64.
 */
public class EncodeurBase64 extends OutputStream {
    private static final int longueurLigneMax = 76;
    // 64 caractères pour stocker 6 bits dans 1 caractère
    private static final String cars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String finDeLigne = "\n";

    private Writer writer = null; // contient le texte écrit
    private int buffer = 0; // contient les octets bruts
    private int nboctets = 0; // compteur
    private int nbcarsligne = 0; // nombre de caractères écrits dans la ligne courante
    private char [] buffcars = new char [4]; // contient les 4 caractères codés en Base64

  /**
   * Création du générateur
   * @param w Writer (flux en caractères)
   */
    public EncodeurBase64 (Writer w) {
        super();
	writer = w;
    }

  /**
   * Ecriture d'un octet
   * @param b Octet écrit sous forme d'un entier
   * @exception IOException Exception levée en cas d'erreur d'E/S
   */
   @Override
   public void write (int b) throws IOException {
       // Byte n of a 3-byte group goes to bits 23-16, 15-8 or 7-0 by shifting 16, 8 or 0. The 0xff
       // mask keeps a negative argument to 8 bits.
       buffer |= ((b & 0xff) << (16 - nboctets * 8));
       nboctets++;
       if (nboctets == 3) { // on a lu les 3 octets
          envoyer ();
       }
   }

   /**
    * Fin d'écriture
    * @exception IOException Exception levée en cas d'erreur d'E/S
    */
    @Override
    public void close() throws IOException {
       // A partial group of 1 or 2 bytes is flushed with '=' padding before the writer is closed.
       if (nboctets != 0) envoyer ();
       writer.close();
    }

  // envoyer à partir du buffer les caractères équivalents à 3 octets
    private void envoyer () throws IOException {
        // The newline is written before a group, never after the last one. Lines hold at most 76
        // characters, that is 19 groups of 4.
        if (nbcarsligne == longueurLigneMax) {
          writer.write (finDeLigne);
          nbcarsligne = 0;
       }
       // Shifting left by 8 drops the unused top byte of the int, and >>> 26 keeps 6 bits. Shifts
       // of 8, 14, 20 and 26 select bits 23-18, 17-12, 11-6 and 5-0.
       buffcars[0] = (cars).charAt (((buffer << 8) >>> 26));
       buffcars[1] = (cars).charAt (((buffer << 14) >>> 26));
       // With one byte only two characters carry data, so two '=' follow. With two bytes, one '='
       // follows.
       buffcars[2] = (nboctets < 2 ? '=' :(cars).charAt (((buffer << 20) >>> 26)));
       buffcars[3] = (nboctets < 3 ? '=' :(cars).charAt (((buffer << 26) >>> 26)));
       writer.write (buffcars);
       nbcarsligne += 4; // on a écrit 4 caractères
// nouveau buffer vide
       nboctets = 0;
       buffer = 0;
    }

}
