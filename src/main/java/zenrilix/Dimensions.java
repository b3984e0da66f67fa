/*
 * Reads an image file once with ImageIO and keeps only its width and height in pixels; the pixels
 * themselves are not kept.
 */
package zenrilix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Dimensions (en pixels) d'une image.
*/
public class Dimensions {

    private int largeur;
    private int hauteur;

    /**
     * Lit les dimensions d'un fichier image.
     * @param fichier Fichier image
     * @exception ExceptionMICA si l'image est absente ou illisible
    */
    public Dimensions(File fichier) throws ExceptionMICA {
        BufferedImage image;
        try {
            // ImageIO.read returns null rather than throwing when no installed reader recognises
            // the format, hence the separate check below. Read errors are wrapped with the file
            // path.
            image = ImageIO.read(fichier);
        } catch (IOException ex) {
            throw new ExceptionMICA("Dimensions " + fichier.getPath(), ex);
        }
        if (image == null) {
            throw new ExceptionMICA("Dimensions: image illisible " + fichier.getPath());
        }
        largeur = image.getWidth();
        hauteur = image.getHeight();
    }

    public int getLargeur() {
        return largeur;
    }

    public int getHauteur() {
        return hauteur;
    }
}
