package zenrilix;

/**
 * Formule amb' : propose une évaluation et une interprétation
 */
public class Formule {
    /**
     * The tree is built once. Variable values are read from edc and suivi at each evaluation.
     */
    private Parametre param;
    private EtudeDeCas edc;
    private SuiviEDC suivi;

    /**
     * Création d'une formule passée en paramètre, liée à une étude de cas
     * @param formule Chaîne sous-formule attendue
     * @param edc Définition de l'étude de cas
     * @param suivi Suivi de l'étude de cas (phase...)
     */
    public Formule (String formule, EtudeDeCas edc, SuiviEDC suivi) {
       super();
       this.edc=edc;
       this.suivi=suivi;
       // préparation de la formule (remplacer ptparenthèses implicites par parenthèses explicites
       this.param = parser(ajParentheses(formule));
    }

  /**
   * Evaluation de la formule
   * @return Valeur obtenue (0 si erreur lors de l'évaluation)
   */
    public double evaluer () {
       // A null from any node, such as an unknown function name, becomes 0 here, the same as a
       // computed zero.
       Double d = param.evaluer();
       if (d == null)
           return 0;
       else return d.doubleValue();
    }


    /**
     * Evaluation de la valeur d'une variable donnée par son nom
     * @param nom Nom de la variable
     * @return Valeur de la variable
     */
    private double getValeurVariable(String nom) {
        return edc.getValeurVariable(nom, suivi);
    }

    /** @brief Ajout de parenthèses explicites avec priorité gauche à droite sur les opérateurs infixes
     * (quand il n'y a besoin d'aucun parenthésage explicite)
     * Ainsi, les sous-formules arbitraires sont reformatées avec des parenthèses.
     * Exemple:
     * a+b*c+d^e^f;           en entrée
     * ((a+(b*c))+((d^e)^f)); en sortie
     * @param s
     * @return Formule reparenthésée
     */
    private String ajParentheses(String s) {
         // The order of this string sets the precedence. '^' is wrapped first and binds tightest,
         // and comparisons come last. Repeated operators group left to right, as in ((d^e)^f).
         String sops = "^/*-+=<>"; // opérateurs traités
         int iops = 0; // indice dans sops
         while (iops < sops.length()) {
             char cops = sops.charAt(iops);
             int indop = s.indexOf(cops);
             // A sign directly after another operator or an exponent, as in 1e-5, is not an infix
             // operator: the search goes on to the next occurrence.
             while (signe(s, indop)) indop = s.indexOf(cops, indop + 1); // sous formule exponentielle e - (ou e+)
             int nindop = indop; // nindop est l'indice de l'opérateur suivant de même type
             char cm = ' ';
             char cp = ' ';
             while (nindop != -1) {
                   boolean ajp = false; // true si des parenthèses doivent être ajoutées ici
   // Vers la gauche
                   int im = indop - 1; // indice du caractère courant
                   if (im >= 0) cm = s.charAt(im);
// parcourir les caractères vers la gauche jusqu'à une ptparenthèse
                   int pp = 0; // couple de parenthèses à sauter
                   // This scans left, skipping balanced parenthesised groups, until it reaches an
                   // unmatched '(' or a top-level operator that is not a sign.
                   while (im >= 0 && (pp != 0 || cm != '(')&&(pp!= 0||sops.indexOf(cm)==-1||signe(s, im))) {
                       if (cm == ')') pp++;
                       else if (cm == '(') pp--;
                     im--;
                     if (im >= 0)
                         cm = s.charAt(im);
                   }
                   // Parentheses are added when either operand reaches a string boundary or
                   // another operator. If both sides stop at parentheses, the operation is already
                   // grouped.
                   if (im < 0 || sops.indexOf(cm) != -1) ajp = true; // ajouter des parenthèses si on a atteint le début de la chaîne
// Vers la droite
                   int ip = indop + 1; // imdice du caractère courant
                   if (ip < s.length())
                         cp = s.charAt(ip);
                   pp = 0;
                   while (ip < s.length() && (pp != 0 || cp != ')')&&(pp!= 0||sops.indexOf(cp)==-1||signe(s, ip))) {
                       if (cp == '(') pp++;
                       else if (cp == ')') pp--;
                     ip++;
                     if (ip < s.length())
                         cp = s.charAt(ip);
                   }
                   if (ip >= s.length() || sops.indexOf(cp) != -1) ajp = true; // ajouter des parenthèses si on a atteint la fin de la chaîne
                   if (ajp) {
                    // The inserted '(' shifts the operator one place right, hence indop++.
                    s = s.substring(0, im + 1) + "(" + s.substring(im + 1, ip) + ")" +  s.substring(ip);
                       indop++;
                   }
// Chercher l'occurrence suivante du meme opérateur (saut s'il est en double dans la formule d'origine)
                   nindop = s.substring(indop + 1).indexOf(cops);
                   indop = nindop + indop + 1;
             }
             iops ++;
         }
         return s;
    }

    /** Vrai si le caractère d'indice i suit un opérateur ou un exposant (1e-5) : c'est un signe, pas un opérateur infixe */
    private static boolean signe(String s, int i) {
        return i > 0 && ("^*/-+=<>".indexOf(s.charAt(i - 1)) != -1 || i > 1 && "Ee".indexOf(s.charAt(i - 1)) != -1 && "0123456789".indexOf(s.charAt(i - 2)) != -1);
    }

    /** Parsage (récursif) de la chaîne correspondant à la formule
     * @brief créer un arbre fonctionnel de la chaîne de caractères
     * @param s Sous-formule à parser
     * @return Objet Parametre correspondant à la sous-formule
     */
    private Parametre parser(String s) {
        /* Retirer les ptparenthèses ouvrante et fermante extérieures a la sous-formule,
/* si elles existent (et si elles sont associées entre elles) */
        String sops = "^/*-+=<>"; // opérateurs traités
        // The outer pair is stripped only if it matches. For "(a)+(b)" the depth goes negative at
        // the first ')', so it is kept.
        if (s.length() > 0 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
            boolean retparok = true;
            int pp = 0; // 0 si le nombre de parenthèses ouvrantes et parenthèses fermantes
            for (int i = 1; i < s.length() - 1; i++) {
                  if (s.charAt(i) == '(') pp++;
              else if (s.charAt(i) == ')') pp--;
              if (pp < 0) { // si pp est négatif ,on a une parenthèse fermante trop tôt
                  retparok = false;
                  break;
              }
            }
            if (retparok)
                  s = s.substring(1, s.length() - 1);
        }

/* Rechercher l'indice du premier opérateur hors parenthèses
 * (il détermine l'ordre du calcul de l'expression).
 En cas de priorités égales, l'ordre de calcul est de gauche a droite,
 ne l'oublions pas !
 */

        int indop = -1; // indice de l'opérateur de priorité la plus faible retenu
        // parcourir la chaine a la recherche des opérateurs, du début a la fin
        int pp = 0; // 0 si la ptparenthèse ouvrante courante est associée à une ptparenthèse fermante
        // The first operator at depth 0 is taken. Since ajParentheses fully brackets the formula,
        // at most one remains at top level. A sign after a digit followed by E/e is an exponent.
        for (int i = 0; i < s.length(); i++) {
          // NB : si pp est non nul, on est dans une sous-partie entre ptparenthèses. Ne pas compter, on changera de niveau de priorité
              if (pp == 0 && sops.indexOf(s.charAt(i)) != -1 && !signe(s, i)) {
                  indop = i;
              break;
          } else if (s.charAt(i) == '(') pp++;
              else if (s.charAt(i) == ')')   pp--;
        }
// traiter chaque cas d'opérateur


// le symbole(ou)peut indiquer soit une formule entière, soit un nombre négatif
          // on teste si la chaîne ne contient que des chiffres et des symboles +-.,
          // dans ce cas on identifie un nombre et on l'extrait.
                // Si la chaîne contient une lettre, test de fonction.
          if (indop == -1) { // pas d'opérateur
                // détection de nombres
                boolean nb = true;
                int i = 0;
                while (i < s.length()) {
                  // This accepts digits, '.', ',', signs, spaces, and E/e only after a digit. So
                  // "2.5e3" is a number, while "e" and "pi" are not.
                  if ("0123456789.,-+ ".indexOf(s.charAt(i)) == -1 && (s.charAt(i) != 'E'&&s.charAt(i) != 'e' || i == 0 || "0123456789".indexOf(s.charAt(i - 1))==-1)) { // supposé lettre
                      nb = false;
                      break;
                    }
               i++;
                 }
                 if (nb) { // Si nb est encore vrai, c'est véritablement un nombre, sous la forme -<nombre>
                    // extraction de la partie numérique
                    double d ; // par défaut, si erreur de parsage
                    try {
                        // Text accepted above that Double cannot parse, for example with a comma,
                        // gives 0.
                        d = new Double(s).doubleValue();
                    }
                    catch (final NumberFormatException ex) { d = 0; }
                  return new Nombre(d);
                } else {
                  // détection de fonctions ou de symbles.

// si s est de la forme <nomfonction>(p1)
              int indf = s.indexOf('(');
              // For "f(a,b)" the name is the text before the first '(', and the first comma splits
              // it into two arguments.
              if (indf != -1 && s.charAt(s.length() - 1) == ')') {
                  Parametre p1, p2 = null;
                    Fonction fct = new Fonction(s.substring(0, indf));
                    int indv = 0;
                    s = s.substring(indf + 1, s.length() - 1); // cropper les parenthèses extérieures
                    indv = s.indexOf(',');
              if (indv != -1) { // si il y a une
                  p1 = parser(s.substring(0, indv).trim());
                  s = s.substring(indv + 1);
                  p2 = parser(s.trim());
              } else p1 = parser(s.trim());
                  return new Expression(fct, p1, p2);
            } else // chaîne simple: variable
              return new Variable(s);
          }
        }
        Parametre p1, p2 = null; // 2 paramètres en tout
        Fonction op;
        op = new Fonction(s.charAt(indop)); // l'opérateur de plus faible priorité est traité en dernier
        String s1 = s.substring(0, indop).trim();
        // An empty left operand turns "-x" into 0-x.
        if ("".equals(s1)) s1 = "0"; // cas d'une opposition avec -
        p1 = parser(s1); // éliminer si besoin les ptparenthèses extérieures
        String s2 = s.substring(indop + 1).trim();
        p2 = parser(s2);
        return new Expression(op, p1, p2);
    }

    class Expression implements Parametre {
        Fonction fct;
        Parametre p1, p2;

        public Expression(Fonction fct, Parametre p1, Parametre p2) {
            this.fct = fct;
            this.p1 = p1;
            this.p2 = p2;
        }

        @Override
        public Double evaluer() {
            // A null p2 marks a one-argument function. The 0 passed as v2 is ignored.
            if (p2 == null) { // fonction simple
                Double d1 = p1.evaluer();
                if (d1 == null) return null; // échec d'évaluation de d1
                else return fct.evaluer(d1, 0);
            } else { // expression
                Double d1 = p1.evaluer();
                Double d2 = p2.evaluer();
                if (d1 == null || d2 == null) return null;
                else return fct.evaluer(d1, d2);
            }
        }
    }

    static class Nombre implements Parametre {
        double valeur;
        public Nombre(double valeur) {
            this.valeur = valeur;
        }
        @Override
        public Double evaluer() {
            return new Double(valeur);
        }
    }

    class Variable implements Parametre {
        String nom;
        public Variable(String nom) {
            this.nom = nom;
        }
        @Override
        public Double evaluer() {
          if (nom == null) return null;
          // The constants e and pi take precedence over case-study variables with the same name.
          if ("e".equals(nom)) return new Double(Math.E);
          if ("pi".equals(nom)) return new Double(Math.PI);
          return new Double(getValeurVariable(nom));
        }
    }

    /** @brief Fonction de l'amb'. Les fonctions s'utilisent avec comme préfixe
     * leur nom, ex sin(2);
     * les opérateurs s'utilisent entre leurs arguments, ex : 2+4
     */
    class Fonction {
        int type;
        static final int addition = 1;
        static final int soustraction = 2;
        static final int multiplication = 3;
        static final int division = 4;
        static final int puissance = 5;
        static final int logdecimal = 6;
        static final int ln = 7;
        static final int exp = 8;
        static final int sin = 9;
        static final int cos = 10;
        static final int tan = 11;
        static final int asin = 12;
        static final int acos = 13;
        static final int atan = 14;
        static final int abs = 15;
        static final int sqrt = 16;
        static final int partie_entiere = 17;
        static final int partie_frac = 18;
        static final int egalite = 19;
        static final int inferieur = 20;
        static final int superieur = 21;

        public Fonction(char c) { // pour les opérateurs
            switch (c) {
                case '+' : type = addition; break;
                case '-' : type = soustraction; break;
                case '*' : type = multiplication; break;
                case '/' : type = division; break;
                case '^' : type = puissance; break;
                case '=' : type = egalite; break;
                case '<' : type = inferieur; break;
                case '>' : type = superieur; break;
                // Type 0 makes evaluer return null.
                default: type = 0; // ne fera normalement jamais l'objet d'une évaluation
            }
        }

        public Fonction(String nom) { // par défaut, considérer les fonctions pour au moins une variable
            if ("log".equals(nom)) type = logdecimal;
            else if ("ln".equals(nom)) type = ln;
            else if ("exp".equals(nom)) type = exp;
            else if ("sin".equals(nom)) type = sin;
            else if ("cos".equals(nom)) type = cos;
            else if ("tan".equals(nom)) type = tan;
            else if ("asin".equals(nom)) type = asin;
            else if ("acos".equals(nom)) type = acos;
            else if ("atan".equals(nom)) type = atan;
            else if ("abs".equals(nom)) type = abs;
            else if ("sqrt".equals(nom)) type = sqrt;
            else  if ("pent".equals(nom) || "floor".equals(nom)) type = partie_entiere;
            else  if ("pfrac".equals(nom) || "fpart".equals(nom)) type = partie_frac;
            else type = 0;
        }

        public Double evaluer(double v1, double v2) {
          double d ;
          switch (type) {
                case addition : d =v1+v2; break;
                case soustraction : d =v1-v2; break;
                case multiplication : d =v1*v2; break;
                // Division by zero gives Infinity or NaN under double arithmetic, not null.
                case division : d =v1/v2; break;
            case puissance: d = Math.pow(v1, v2); break;
                // This is computed as ln(v1)/ln(10), so log(100) may differ from 2 by rounding.
                case logdecimal : d = Math.log(v1)/Math.log(10); break; // logarithme decimal
                case ln : d = Math.log(v1); break;
                case exp : d = Math.exp(v1); break;
                case sin : d = Math.sin(v1); break;
                case cos : d = Math.cos(v1); break;
                case tan : d = Math.tan(v1); break;
                case asin : d = Math.asin(v1); break;
                case acos : d = Math.acos(v1); break;
                case atan : d = Math.atan(v1); break;
                case abs : d = Math.abs(v1); break;
                case sqrt : d = Math.sqrt(v1); break;
                case partie_entiere : d = Math.floor( v1); break;
          case partie_frac : d = (v1 - Math.floor( v1)); break;
          // Comparisons yield 1 or 0. Equality is exact on doubles.
          case egalite: if ( (v1) == (v2)) d = 1; else d = 0; break;
          case inferieur : if ( (v1) < (v2)) d = 1; else d = 0; break;
          case superieur: if ( (v1) > (v2)) d = 1; else d = 0; break;
                   default : return null; // type non reconnu
          }
          return new Double (d);
       }

    }

    interface Parametre {
        Double evaluer();
    }
}
