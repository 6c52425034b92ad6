import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class BDSequences implements AccesBD 
{
  // ----------------------------- Attributs (1)
  private ArrayList<Sequence> base = new ArrayList<Sequence>();
  private String fichier = "";
  /**
   * Pause in milliseconds before each element access in lire and next.
   */
  private static final long délai = 10; /* : paramètre artificiel pour lisser l'affichage. */
  
  // ----------------------------------------- Constructeurs et méthodes spécifiques (2)
  // ...................................................................
  public void lier(String F_in)
  /* : Charge la base de (fichier) données par  <B>désérialisation</B> des objets de type Sequence
   * depuis le fichier (String F_in).
   *  On initialise l'attribut (private ArrayList<Sequence> base) avec la base de données issue de la
   *  désérialisation.
   *  
  */ 
  throws IOException, FileNotFoundException
   {
       // NOFOLLOW_LINKS refuses a symbolic link even when its target is a regular file.
       if ((F_in != null) && (Files.isRegularFile(Paths.get(F_in), LinkOption.NOFOLLOW_LINKS)) ) 
       {
            // fichier is set before reading, so it changes even if deserialization then fails.
            fichier = F_in;
            // The file is closed on leaving this block, even when reading it fails.
            try (FileInputStream flux = new FileInputStream(F_in))
            {
            ObjectInputStream lecture =  new ObjectInputStream(flux);
            // The filter must be set before readObject. It admits only ArrayList, Sequence and
            // java.lang classes. Any other class fails with InvalidClassException, an IOException
            // that leaves lier with base unchanged.
            lecture.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;Sequence;java.lang.*;!*"));
            try 
            {
                // The cast is unchecked. The element types are limited only by the filter above,
                // and a ClassNotFoundException keeps the previous base.
                base = (ArrayList<Sequence>) lecture.readObject();
            } //class not found
            catch (ClassNotFoundException e) { System.err.println("Erreur initialisation base : " + e + "-> NOP");} 
            }
       } 
       else  { System.err.println("Initialisation : erreur chemin/fichier (" + F_in + ") -> NOP"); };

   }
  // ...................................................................
    public Iterator<Sequence> itérateur()
    /* : Retourne une instance de (Iterator<Sequence>) qui permet de parcourir les séquences de la bd. */
    {
        return new Iterator<Sequence>()
        {
            // This walks the list held by base at the time itérateur is called. A later lier
            // installs a new list that this iterator never sees. charger or extraire with removal
            // on the same list during a walk makes next throw ConcurrentModificationException.
            private Iterator<Sequence> iter = base.iterator();
            public boolean hasNext() 
            {
                return iter.hasNext();
            }
            public Sequence next() 
            {
                // : Traitement associé à l'itération
                try { Thread.sleep(délai);} catch (InterruptedException e) { System.err.println(e); };
                return iter.next();
            }            
            public void remove() 
            {
             throw new UnsupportedOperationException();
            }
        }; //fin new
    }
  // ...................................................................
  public Sequence lire(int i) throws IndexOutOfBoundsException
  /* : Retourne la séquence d'index (int i) dans la base de données ArrayList<Sequences> base.
   *            
   * @param i : index de la séquence à retourner.
  */
  {
      // : paramètre artificiel pour lisser l'affichage.
      try { Thread.sleep(délai); } catch (InterruptedException e) { System.err.println(e); };
      return base.get(i);
  };
  // ...................................................................
  public int taille()
  /* : Retourne la taille de la base de données ArrayList<Sequences> base. */
  {
      return base.size();
  };
  // ...................................................................
  public boolean estVide()
  /* : Retourne True si la base de donnée ArrayList<Sequences> base est vide */
  {
      return base.isEmpty();
  };
  // ...................................................................
  void sauver(String chemin,ArrayList<Sequence> listedeSequence) throws IOException, FileNotFoundException
  /* : Permet de sauvegarder une ArrayList de Sequence dans un fichier binaire par sérialisation.
   *   L'utilisateur doit fournir un chemin, par exemple "chemin/nomdufichier.ser".
   *   Si un paramètre est nul, on ne sauvegarde aucune donnée.
   *   @param chemin : chemin où on va stocker les données.
   *   @param listedeSequence: ArrayList de type Sequence. 
  */
  {
    // A null argument writes nothing and leaves any existing file untouched.
    if ((listedeSequence != null) && (chemin != null))
    {
        // FileOutputStream replaces any existing content of chemin.
        ObjectOutputStream ecriture = new ObjectOutputStream(new FileOutputStream(chemin));
        ecriture.writeObject(listedeSequence);
        ecriture.close();
    }else
           { System.err.println("Sauvegarde : paramètre(s) nul(s) -> NOP "); };
  };
  // ...................................................................
  void extraire(String destination, int taille, boolean modifierSource) throws IOException, FileNotFoundException
  /*: Extrait un élément tous les (base.size()) / (max(taille,1)) éléments de la base pour les sauvegarder dans destination (sérialisé avec sauver). 
   *  Si la (destination) n'existe pas, elle est créée.
   *  Le paramètre de modifierSource indique si la source doit supprimer ses éléments extraits (true) ou non (false).
   *  
   * @param destination : c'est le fichier où l'utilisateur veut sauver les séquences extraites.
   * @param taille : c'est la taille de la base de données extraite.
   * @param modifierSource: Vrai : supprimer les éléments de la source ou false sinon.
   */
  {
        ArrayList<Sequence> listedeSequence = new ArrayList<Sequence>();
        int index;
        // Step between taken elements. Example: size 10 and taille 3 give p 3 and 4 elements.
        // taille <= 0 counts as 1, so only element 0 is taken. A taille above the size gives p 1,
        // so every element is taken.
        int p = Math.max(1, base.size() / Math.max(1,taille) );// : p=Max(1,base.size()/taille), pas de (base.size()) avec un minimum de 1.
        
        // destination must either not exist or be a regular file. With NOFOLLOW_LINKS, a directory
        // or a symbolic link is refused.
        if ( (destination != null)&&((!Files.exists(Paths.get(destination), LinkOption.NOFOLLOW_LINKS))||(Files.isRegularFile(Paths.get(destination), LinkOption.NOFOLLOW_LINKS))))
        {
            //: PER = {0, p, 2p, 3p, ...}  OK dans tous les cas ! (même base.isEmpty())
            for (index = 0; index < base.size(); index+=p) 
            {
                listedeSequence.add(base.get(index));
            };
            sauver(destination, listedeSequence);
            // The extracted elements leave the base only once they are saved.
            if (modifierSource)  { base.removeAll(listedeSequence); }
        } else
               { System.err.println("extraire : paramètre(s) nul(s)/incorrects -> NOP "); }; 
  };
  // ...................................................................
  void charger(String chemin)  throws IOException, FileNotFoundException
  /*: @params chemin : chemin vers le fichier csv à charger, contenant 
   *                   des séquences qui seront ajoutées à base.
   *  @post base.size() (sera remplie avec les séquences du fichier .csv si le contenu du chemin est respecté).
   */
  {
      if ((chemin != null) && (Files.isRegularFile(Paths.get(chemin), LinkOption.NOFOLLOW_LINKS))) 
      {
          // base is emptied before any line is read, so a failure partway leaves only the lines
          // parsed so far.
          base.clear(); // : Les anciennes valeurs sont effacées
          
          String ligne;
          String[] decomposition;
          String sousChaine;
          String nom;
          Character type;
          String accession;
          String espece;
          Integer longueur;
          
          // The file is closed on leaving this block, even when a line fails to parse.
          try (BufferedReader lecture = new BufferedReader(new InputStreamReader(new FileInputStream(chemin))))
          {
          ligne = lecture.readLine();
          
           while (ligne != null) 
           {
               // : \" doublequote, \',\' vigule.
              StringTokenizer st = new StringTokenizer(ligne, "\",");  // : autre façon de séparer les mots dans une chaine de caractère.
              if (st.countTokens() != 5)  
                  
                  System.err.println("charger : ligne incomplète ("+ ligne +") -> omise");
              else    
              {
              nom = st.nextToken();
              // Only the first character of the type field is kept. An empty token cannot occur
              // here because delimiters collapse.
              type   = st.nextToken().charAt(0);
              accession = st.nextToken();
              espece    = st.nextToken();
              // A non-numeric length, or one with spaces, throws NumberFormatException out of
              // charger. Lines read before it stay in base.
              longueur  = Integer.parseInt(st.nextToken());
              base.add(new Sequence(nom, type, accession, espece, longueur  ));
              }              
              ligne = lecture.readLine();
              
           };
          }
      } else 
                 { System.err.println("charger : erreur chemin/fichier ("+ chemin +") -> NOP");};    
  }
  // ...................................................................
  void  visualiser(int debut, int fin)
  // Visualiser la base entre deux indices connus
  /*: @params debut et fin : entiers indiquant les indices de début et de fin dans le tableau
  */
  {
        int compteur = 0 ;
        // Requires 0 <= debut <= fin <= size-1, so an empty base is always refused.
        if (     (debut >= 0   ) && 
                 (fin >= debut) && 
                 (fin <= (base.size()-1) )  ) 
        {
            System.out.println("--------------------");
            // subList excludes its end, hence fin+1. debut + compteur prints each element's index
            // in base.
            for (Sequence p : base.subList(debut, fin+1))
                 System.out.println( debut + (compteur++) + " : " + p.afficher());

            System.out.println("--------------------");
        } else 
                    { System.err.println("Visualiser : paramètres inattendus -> NOP"); }				
  };
  
  // ----------------------------------------- Programme interactif
  interface Action { void executer(StringTokenizer tokenizer) throws Exception; }

  public static void main(String[] args) throws Exception
    {       
      Map<String,Action> actions = new HashMap<String,Action>();
      BDSequences BD = new BDSequences();

      Action lire = new Action() 
         {
          @Override
          public void executer(StringTokenizer tokenizer) throws Exception 
          {
            int position;
            int ip;
            // The command word was already consumed, so exactly one argument must remain.
            if (tokenizer.countTokens() != 1) { System.out.println("lire position (≈ corrigée si hors bornes)"); }
            else 
                {
                  position = Integer.parseInt(tokenizer.nextToken());
                  // Clamps into [0, size-1]. On an empty base this yields 0, and lire throws
                  // IndexOutOfBoundsException, which the command loop prints.
                  ip = Math.max(0, Math.min(BD.base.size()-1, position));
                  System.out.println("Séquence trouvée (" + ip + ") : " + BD.lire(ip).afficher());                    
                }
          }
        };
     // Short and long command names share one Action instance.
     actions.put("l", lire); actions.put("lire", lire);

    // -----------------------------------------------
    Action taille = new Action() 
        {
        @Override
        public void executer(StringTokenizer tokenizer) throws Exception 
        {
          System.out.println("taille base : [" + BD.taille() + "]"); 
        }
        };
      actions.put("t", taille);     actions.put("taille", taille);

    // -----------------------------------------------
    Action vide = new Action() 
        {
        @Override
        public void executer(StringTokenizer tokenizer) throws Exception 
        {
          System.out.println("base vide : " + BD.estVide());
        }
        };
      actions.put("v", vide);       actions.put("vide", vide);
	  
	  // -----------------------------------------------
   Action sauver = new Action() 
        {
        @Override
        public void executer(StringTokenizer tokenizer) throws Exception 
        {
          String destination = "";
          if (tokenizer.countTokens() != 1) { System.out.println("sauver chemin"); }
          else
            {
              destination=tokenizer.nextToken();
              BD.sauver(destination, BD.base);
              // Runs only if sauver did not throw.
              BD.fichier = destination;
              System.out.println("Sauvegarde demandée"); 
            }
        }
        };
      actions.put("s", sauver);     actions.put("sauver", sauver);
	  
	  // -----------------------------------------------
  Action extraire = new Action() 
    {
    @Override
    public void executer(StringTokenizer tokenizer) throws Exception 
    {
      /* extraire(chemin,taille,supprimerExtrait)*/
      String destination;
      int taille;
      boolean supprimer;
      // Exactly three arguments must follow the command word.
      if (tokenizer.countTokens() != 3) { System.out.println("extraire destination taille (max si <= 0) modifierSource"); }
      else 
        {
          destination=tokenizer.nextToken();
          taille=Integer.parseInt(tokenizer.nextToken());
          // Only "true" in any case gives true. Any other word gives false.
          supprimer=Boolean.parseBoolean(tokenizer.nextToken()); // OK car parseBoolean ignore la casse de "true"
          BD.extraire(destination,taille,supprimer);
          System.out.println("Extraction demandée"); 
        }
    }
          };
      actions.put("e", extraire); actions.put("extraire", extraire);
	  
	  // -----------------------------------------------
      Action charger = new Action() 
        {
          @Override
          public void executer(StringTokenizer tokenizer) throws Exception 
          {
            String chemin;
            if (tokenizer.countTokens() != 1) { System.out.println("charger chemin"); } 
                else 
                {
                  chemin = (tokenizer.nextToken());
                  BD.charger(chemin); 
                  System.out.println("Chargement demandé"); 
                }
          }
        };
      actions.put("c", charger);    actions.put("charger", charger);  
	  
	  // -----------------------------------------------
      Action lier = new Action() 
        {
          @Override
          public void executer(StringTokenizer tokenizer) throws Exception 
          {
            String chemin;
            if (tokenizer.countTokens() != 1) { System.out.println("initialiser chemin"); } 
                else 
                {
                  chemin = (tokenizer.nextToken());
                  BD.lier(chemin); 
                  System.out.println("Initialisation demandée"); 
                }
          }
        };
      actions.put("i", lier);   actions.put("initialiser", lier);  
	  
	  // -----------------------------------------------
   Action afficher = new Action() 
        {
        @Override
        public void executer(StringTokenizer tokenizer) throws Exception 
        {
          int debut; 
          int fin;
          // The start is clamped at 0 and the end at size-1 before visualiser checks the range.
          if (tokenizer.countTokens() != 2) { System.out.println("afficher début fin (≈ corrigé si hors bornes)"); }
          else 
            { 
              debut = Math.max(0,Integer.parseInt(tokenizer.nextToken())); 
              // On an empty base fin becomes -1, so visualiser refuses the range.
              fin   = Math.min(BD.base.size()-1, Integer.parseInt(tokenizer.nextToken())); 
              BD.visualiser(debut, fin); 
            } 
        }
        };
      actions.put("a", afficher);   actions.put("afficher", afficher);
	  
	  // -----------------------------------------------
   Action iterer = new Action() 
        {
        @Override
        public void executer(StringTokenizer tokenizer) throws Exception 
        {
          System.out.println("-----itération externe-------");
          Iterator<Sequence> iter = BD.itérateur();
          while(iter.hasNext()){
            System.out.println("-> " + (iter.next()).afficher());
          }
          System.out.println("--------------------");
        }
        };
      actions.put("it", iterer);      actions.put("itérer", iterer); actions.put("iterer", iterer);
      
      // -----------------------------------------------
   Action fermer = new Action() 
          {
          @Override
          public void executer(StringTokenizer tokenizer) throws Exception 
          {
            System.out.println("au revoir");
            System.exit(0);
          }
          };
      actions.put("q", fermer);     actions.put("quitter", fermer);
	  
	  // -----------------------------------------------
   Action help = new Action() 
        {
        @Override
          public void executer(StringTokenizer tokenizer) throws Exception { System.out.println(actions.keySet()); }
        };
      actions.put("h", help);     actions.put("help", help);
      // -----------------------------------------------
      BufferedReader console = new BufferedReader( new InputStreamReader(System.in));
   
       // The interactive loop starts only when this first argument is given. Otherwise main prints
       // and returns.
       if ( (args.length > 0) && ( (args[0]).equals("12345")) )
        {
        while (true)
        {
            String ligne;
            System.out.println("[C]harger [I]nitialiser [L]ire [T]aille [V]ide [S]auver [E]xtraire  [A]fficher [IT]érer [Q]uitter"); // Affiche le mot-clé et appelle la fonction de correspondance.
            // At end of input readLine returns null, and the loop ends.
            ligne = console.readLine(); // Petit code pour traduire les commandes en string  afin de faire appel à la fonction de correspondance. 
            if (ligne == null)
              break;
            StringTokenizer tokenizer = new StringTokenizer(ligne);
            if (tokenizer.countTokens() == 0) 
              continue;
            // Only the command word is lowercased. Arguments keep their case, which matters for
            // paths.
            Action action = actions.get(tokenizer.nextToken().toLowerCase());
            if (action == null) {
                System.out.println("Essaye encore");
                continue;
            }
            // Exceptions from an action, such as bad numbers or I/O errors, are printed and the
            // loop goes on.
            try {
                action.executer(tokenizer);
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }
        }
      else { System.out.println("Done");}
    
    };// Fin_MAIN
};
