/*
 * Collects bibliography reference texts from elements as they are added, and writes them back as
 * an HTML list in the same order.
 */
package zenrilix;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Bibliographie de l'étude de cas: les références de toutes
 * les étapes et sections, dans l'ordre de lecture.
*/
public class Bibliographie {

    /**
     * Texts in the order ajouterReference received them; duplicates are kept.
     */
    private ArrayList<String> references = new ArrayList<String>();

    /**
     * Ajoute une référence.
     * @param el Elément REFERENCE_BIBLIOGRAPHIQUE (son texte est la référence)
    */
    public void ajouterReference(Element el) {
        String reference = OutilsXML.valeurElement(el);
        // A null value from OutilsXML.valeurElement adds nothing, so such an element leaves vide
        // unchanged.
        if (reference != null) {
            references.add(reference);
        }
    }

    public boolean vide() {
        return references.isEmpty();
    }

    /**
     * Ecrit les références sous forme de liste HTML.
     * @param pw Writer vers le flux sortant
    */
    public void afficher(PrintWriter pw) {
        pw.println("<ul>");
        for (String reference : references) {
            // Each text goes through OutilsXML.encoder before output; the tests expect a "&" in a
            // reference to appear as "&amp;".
            pw.println("<li>" + OutilsXML.encoder(reference) + "</li>");
        }
        pw.println("</ul>");
    }
}
