package zenrilix;

import com.sun.org.apache.xml.internal.utils.SAXSourceLocator;
import com.sun.org.apache.xml.internal.utils.WrappedRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Boîte à outils pour le traitement des fichiers XML
 */
public class OutilsXML {
    /**
     * This is used both for the writer's bytes and for the declared output encoding, so the two
     * always match.
     */
    static final String encodage = "ISO-8859-1"; // encodage cible du document XML
    // Sérialiseur transformant un document DOM en fichier XML
    static Transformer serializer = null;
    // Cache des tansformeurs XSLT
    static final Hashtable<File,Transformer> cache_transformers = new Hashtable<>();


    /**
     * Retourne un document DOM vide, préparé pour l'utilisation des espaces de noms XML
     * @return Nouveau document DOM vide
     * @exception ExceptionMICA Exception levée en cas d'erreur de création du document DOM
     */
    public static Document nouveauDocumentDOM() throws ExceptionMICA {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName non-null. premierEnfant and enfants match on
            // it.
            dbf.setNamespaceAware(true);
            DocumentBuilder docbuilder = dbf.newDocumentBuilder();
            return docbuilder.newDocument();
        }
        catch (final ParserConfigurationException ex) {
            throw new  ExceptionMICA("nouveauDocumentDOM", ex);
        }
    }

    /**
     * Chargement d'un document XML
     * @param f Fichier XML lu et enregistré dans le document
     * @return Document DOM correspondant au document XML
     * @exception ExceptionMICA Exception levée en cas d'erreur de chargement du document
     */
    public static Document lectureDocumentXML(File f) throws ExceptionMICA {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // pas de résolution des entités externes
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docbuilder = dbf.newDocumentBuilder();
            return docbuilder.parse(f);
        }
        catch (final SAXException ex) {
            String infos = "lectureDocumentXML " + f.getPath() + ": SAXException: "+ex.getMessage();
            // Only parse errors carry a line number.
            if (ex instanceof SAXParseException) infos += " at line " + ((SAXParseException) ex).getLineNumber();
            throw new  ExceptionMICA(infos);
        }
        catch (final IOException ex) {
              throw new  ExceptionMICA("lectureDocumentXML", ex);
        }
        catch (final ParserConfigurationException ex) {
            throw new  ExceptionMICA("lectureDocumentXML", ex);
        }
    }

    /**
     * Enregistrement d'un document DOM dans un fichier XML
     * @param doc Document contenant les données à sauvegarder
     * @param f Fichier XML à écrire
     * @exception ExceptionMICA Exception levée en cas d'erreur de sauvegarde du document
     */
    public static void ecrireDocumentXML(Document doc, File f) throws ExceptionMICA {
        // The resources close in reverse order, so the writer flushes its buffered characters
        // into fos before fos closes.
        try (FileOutputStream fos = new FileOutputStream(f);
             Writer fw = new OutputStreamWriter(fos,encodage)) {
            DOMSource domSource = new DOMSource(doc);
              StreamResult streamResult = new StreamResult(fw);
            // The serializer is created once and reused by later calls. Its output properties are
            // set only at creation.
            if (serializer == null) {
                    TransformerFactory tf = TransformerFactory.newInstance();
                // transformer standard, conservé pour éviter de le recréer
                serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING,encodage);
                serializer.setOutputProperty (OutputKeys.INDENT, "yes");
                }
                serializer.transform(domSource, streamResult);
        }
        catch (final IOException ex) {
            throw new  ExceptionMICA("ecrireDocumentXML", ex);
        }
        catch (final TransformerConfigurationException ex) {
            throw new  ExceptionMICA("ecrireDocumentXML", ex);
        }
        catch (final TransformerException ex) {
            throw new  ExceptionMICA("ecrireDocumentXML", ex);
        }
    }

    /**
     * Retourne la chaîne de caractères correspondant à un élément feuille
     * @param el Elément feuille ou vide
     * @return Chaîne de caractères associée à l'élément ( null si el est vide )
     */
    public static String valeurElement(Element el) {
        // Only the first child is read. Text split over several nodes returns its first part, and
        // an element child gives null.
        Node enfant = el.getFirstChild();
        if (enfant == null) return null;
        else
            return enfant.getNodeValue();
    }

    /**
     * @brief Retrouve le premier enfant ayant un nom local donné
     * @param parent Noeud parent
     * @param tag Nom local recherché
     * @return Premier enfant d'un noeud ayant le tag, null si aucun trouvé
     */

    public static Element premierEnfant(Element parent, String tag) {
        Node n = parent.getFirstChild();
        while (n != null) {
            if (n instanceof Element) {
                Element sousel = (Element) n;
                // Only the local name is compared. The prefix and namespace URI are ignored.
                if (tag.equals(sousel.getLocalName())) return sousel;
            }
            n = n.getNextSibling();
        }
        return null;
    }

    /**
     * Retrouve les enfants d'un noeud ayant un nom donné
     * @param parent Noeud parent
     * @param tag Nom local recherché
     * @return Liste de tous les noeuds trouvés
     */

    public static ArrayList<Element> enfants(Element parent, String tag) {
        ArrayList<Element> liste = new ArrayList<>();
        Node item = parent.getFirstChild();
        while (item != null) {
            if (item instanceof Element) {
                Element sousb = (Element) item;
                if (tag.equals(sousb.getLocalName())) liste.add(sousb);
            }
            item = item.getNextSibling();
        }
        return liste;
    }

    /**
     * Retourne la liste des enfants d'un noeud parent
     * @param parent Noeud parent
     * @return Liste des enfants
     */
    public static ArrayList<Element> enfants(Element parent) {
        ArrayList<Element> liste = new ArrayList<>();
        Node item = parent.getFirstChild();
        while (item != null) {
            if (item instanceof Element) {
                liste.add((Element) item); // récupère l'enfant si c'est un élément
            }
            item = item.getNextSibling();
        }
        return liste;
    }

    /**
     * @brief Transformation et envoi dans un stream du résultat d'une transformation via XSLT
     * @param out Stream sur lequel est envoyé le résultat de la transformation
     * @param doc Document source de la transformation
     * @param fichier_xsl Feuille de style XSL utilisée
     * @throws ExceptionMICA En cas d'erreur de transformation
     */
    static public void transformationXSLT(OutputStream out, Document doc, File fichier_xsl) throws ExceptionMICA {
        try {
            Transformer transformer;

            // Utilisation d'un transformeur préc't utilisé (= du même fichier xsl)
            transformer = cache_transformers.get(fichier_xsl);
            if (transformer == null) {
                // Nouveau transformer pour le fichier
                //use the JAXP API
                TransformerFactory tFactory = TransformerFactory.newInstance();
                transformer = tFactory.newTransformer(new StreamSource(fichier_xsl));
                cache_transformers.put(fichier_xsl, transformer);
            }

            DOMSource ds = new DOMSource(doc);
            Result res = new StreamResult(out);
            // Appliquer la transformation au document XML et rendu dans un stream
            transformer.transform(ds, res);
            // The caller's stream is closed after a successful transformation.
            out.close();
        }
        catch (final TransformerException ex) {
            SourceLocator loc = null;
            Throwable cause = ex;
            // This walks the whole cause chain and keeps the last locator found, the deepest one,
            // to report the failing line.
            do {
                if (cause instanceof SAXParseException) {
                    loc = new SAXSourceLocator((SAXParseException) cause);
                } else if (cause instanceof TransformerException) {
                    SourceLocator loc2 = ((TransformerException) cause).getLocator();
                    if (loc2 != null) {
                        loc = loc2;
                    }
                }
                if (cause instanceof TransformerException) {
                    cause = ((TransformerException) cause).getCause();
                } else if (cause instanceof WrappedRuntimeException) {
                    cause = ((WrappedRuntimeException) cause).getException();
                } else if (cause instanceof SAXException) {
                    cause = ((SAXException) cause).getException();
                } else {
                    cause = null;
                }
            } while (cause != null);
            // TransformerException déclenchée--> trouver où dans la feuille XSLT se produit l'erreur
            String infos = "transformationXSLT: " + ex.getClass().getName() + ": " + ex.getMessage();
            if (loc != null) {
                infos += " at line " + loc.getLineNumber();
            }
            throw new ExceptionMICA(infos);
        }
        catch (final Exception ex) {
              // Other failures, including IOException from out.close(), are wrapped with the
              // method name.
              throw new ExceptionMICA("transformationXSLT", ex);
        }
    }

    /**
     * Encodage d'une chaîne de caractères afin d'être intégrée dans un
     * attribut ou une valeur d'élément XML
     * @param s Chaîne de caractères non encodée
     * @return Chaîne encodée
     */
    public static String encoder(String s) {
        // Null passes through unchanged.
        if (s == null)
            return null;
        // '&' must be replaced first, otherwise "&lt;" would become "&amp;lt;". Example: "a<b"
        // gives "a&lt;b".
        String s2 = s.replace("&","&amp;");
        s2 = s2.replace("<","&lt;");
        s2 = s2.replace(">","&gt;");
        s2 = s2.replace("\"","&quot;");
        return s2;
    }

}
