/*
 * Runs BDSequences.main end to end: scripted command lines go in through a replaced System.in, and
 * standard output and error are captured together so each test can look for expected substrings.
 * Every test writes its CSV and serialized files under a JUnit temporary folder. A base saved with
 * one session is read back with `i` in a later session, so sessions share state only through those
 * files. The quit test starts a separate JVM because quitting is expected to end the whole
 * process. The assertions match printed wording, so changing a message breaks them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* : Chaque test tape des commandes dans la boucle de BDSequences.main et lit ce qu'elle affiche. */
class BDSequencesTest
{
  /**
   * JUnit gives each test a fresh empty folder, so file names like seq.csv never clash between
   * tests.
   */
  @TempDir Path dossier;

  /**
   * Expected afficher output: the five fields joined by ", ", with the CSV quotes gone.
   */
  static final String BRCA1 = "BRCA1, N, NM_007294, Homo sapiens, 7088";
  static final String TP53 = "TP53, N, NM_000546, Homo sapiens, 2512";

  /* : Lance main avec ces arguments et ces lignes en entrée ; sorties standard et d'erreur réunies. */
  static String session(String[] args, String... lignes) throws Exception
  {
      // The real streams are kept so the finally block can restore them even when main throws;
      // otherwise later tests would write into this buffer.
      InputStream in = System.in;
      PrintStream out = System.out, err = System.err;
      ByteArrayOutputStream tampon = new ByteArrayOutputStream();
      // Autoflush makes sure everything printed is in tampon before toString reads it.
      PrintStream sortie = new PrintStream(tampon, true, StandardCharsets.UTF_8);
      // The trailing newline ends the last command line as well as the others.
      System.setIn(new ByteArrayInputStream((String.join("\n", lignes) + "\n").getBytes(StandardCharsets.UTF_8)));
      System.setOut(sortie);
      // Errors share the buffer so exception names printed on failure can be asserted too.
      System.setErr(sortie);
      try { BDSequences.main(args); }
      finally { System.setIn(in); System.setOut(out); System.setErr(err); }
      return tampon.toString(StandardCharsets.UTF_8);
  }

  /**
   * The default argument 12345 is what demarrageSeulementAvec12345 shows is needed to reach the
   * menu.
   */
  static String session(String... lignes) throws Exception { return session(new String[] {"12345"}, lignes); }

  static void contient(String sortie, String... attendus)
  {
      // Only presence is checked, not order or count.
      for (String attendu : attendus) assertTrue(sortie.contains(attendu), "attendu « " + attendu + " » dans :\n" + sortie);
  }

  String csv() throws Exception
  {
      // The first row is quoted and the second is not, yet both must display without quotes, as in
      // BRCA1 and TP53.
      return Files.writeString(dossier.resolve("seq.csv"), "\"BRCA1\",\"N\",\"NM_007294\",\"Homo sapiens\",\"7088\"\nTP53,N,NM_000546,Homo sapiens,2512\n").toString();
  }

  String csvDeDix() throws Exception
  {
      StringBuilder lignes = new StringBuilder();
      // Rows S0 to S9 with length i, so each extracted element can be told apart by its name.
      for (int i = 0; i < 10; i++) lignes.append("S" + i + ",P,A" + i + ",Mus musculus," + i + "\n");
      return Files.writeString(dossier.resolve("dix.csv"), lignes).toString();
  }

  @Test
  void demarrageSeulementAvec12345() throws Exception
  {
      // With no arguments the session prints only Done, and the t command never runs.
      assertEquals("Done", session(new String[0], "t").trim());
      contient(session(), "[C]harger [I]nitialiser");
  }

  @Test
  void chargerAjouteLesSequencesDuCsv() throws Exception
  {
      contient(session("c " + csv(), "a 0 5"), "Chargement demandé", "0 : " + BRCA1, "1 : " + TP53);
  }

  @Test
  void sauverPuisInitialiserRendLaBase() throws Exception
  {
      String ser = dossier.resolve("base.ser").toString();
      contient(session("c " + csv(), "s " + ser), "Sauvegarde demandée");
      contient(session("i " + ser, "t", "l 1"), "Initialisation demandée", "taille base : [2]", "Séquence trouvée (1) : " + TP53);
  }

  @Test
  void lireTailleVide() throws Exception
  {
      contient(session("v", "t", "c " + csv(), "v", "t", "l 0"),
               "base vide : true", "taille base : [0]", "base vide : false", "taille base : [2]", "Séquence trouvée (0) : " + BRCA1);
  }

  @Test
  void extraireSauveUnElementSurPEtLesRetireAvecTrue() throws Exception
  {
      Path garde = dossier.resolve("garde.ser"), retire = dossier.resolve("retire.ser");
      // The first extraction targets a missing directory and must fail. Size 3 is expected to take
      // indices 0, 3, 6 and 9, four of ten. TRUE in capitals must still remove them.
      String sortie = session("c " + csvDeDix(), "e " + dossier.resolve("absent/x.ser") + " 3 true", "e " + garde + " 3 false", "t", "e " + retire + " 3 TRUE", "it");
      contient(sortie, "FileNotFoundException", "Extraction demandée", "taille base : [10]", "-> S1,", "-> S8,");
      for (String pris : List.of("S0,", "S3,", "S6,", "S9,")) assertFalse(sortie.contains("-> " + pris), sortie);
      // A mismatch of -1 means identical files, so the false and TRUE runs save the same four
      // elements.
      assertEquals(-1, Files.mismatch(garde, retire));
      contient(session("i " + retire, "t", "a 0 3"), "taille base : [4]", "0 : S0,", "1 : S3,", "2 : S6,", "3 : S9,");
  }

  @Test
  void extraireAvecTailleNulleNePrendQueLePremier() throws Exception
  {
      String ser = dossier.resolve("premier.ser").toString();
      // Size 0 takes only index 0 instead of every index.
      session("c " + csvDeDix(), "e " + ser + " 0 false");
      contient(session("i " + ser, "t", "l 0"), "taille base : [1]", "Séquence trouvée (0) : S0,");
  }

  @Test
  void itererAideEtMotInconnu() throws Exception
  {
      contient(session("c " + csv(), "IT", "h", "zut"),
               "-----itération externe-------", "-> " + BRCA1, "-> " + TP53, "charger", "itérer", "quitter", "Essaye encore");
  }

  @Test
  void quitterTermineLeProgramme() throws Exception
  {
      // The directory holding the compiled classes becomes the child JVM's classpath.
      String classes = Paths.get(BDSequences.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes, "BDSequences", "12345")
                      .redirectErrorStream(true).start();
      // Closing the child's input after q gives it end of input.
      try (OutputStream entree = p.getOutputStream()) { entree.write("q\n".getBytes(StandardCharsets.UTF_8)); }
      String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, p.waitFor());
      contient(sortie, "au revoir");
  }

  @Test
  void lireEtAfficherCorrigentLesBornes() throws Exception
  {
      // After loading, l 99 must show index 1, l -5 index 0, and a -3 99 both rows. The assertions
      // do not check which command prints the exception or the NOP message.
      contient(session("l 0", "a 0 5", "c " + csv(), "l 99", "l -5", "a -3 99"),
               "IndexOutOfBoundsException", "Visualiser : paramètres inattendus -> NOP",
               "Séquence trouvée (1) : " + TP53, "Séquence trouvée (0) : " + BRCA1, "0 : " + BRCA1, "1 : " + TP53);
  }

  @Test
  void chargerOmetLesLignesIncompletesEtVideLaBaseDAbord() throws Exception
  {
      String chemin = csv();
      // A four-field row is added. Loading twice must still give size 2, so each load empties the
      // base and skips that row.
      Files.writeString(Paths.get(chemin), "INS,P,P01308,Homo sapiens\n", StandardOpenOption.APPEND);
      String sortie = session("c " + chemin, "c " + chemin, "t");
      contient(sortie, "charger : ligne incomplète (INS,P,P01308,Homo sapiens) -> omise", "taille base : [2]");
  }

  @Test
  void lierGardeLaBaseSiCheminAbsentOuClasseRefusee() throws Exception
  {
      Path interdit = dossier.resolve("interdit.ser");
      try (ObjectOutputStream o = new ObjectOutputStream(Files.newOutputStream(interdit)))
      {
          // Date is not a java.lang type, so the filter of lier must reject it while the loaded
          // base stays intact.
          o.writeObject(new ArrayList<Object>(List.of(new Date())));
      }
      contient(session("c " + csv(), "i " + dossier.resolve("absent.ser"), "i " + interdit, "t", "l 1"),
               "Initialisation : erreur chemin/fichier", "InvalidClassException", "taille base : [2]", "Séquence trouvée (1) : " + TP53);
  }

  @Test
  void mauvaisNombreDArgumentsAfficheLUsage() throws Exception
  {
      // Each command given the wrong number of arguments must print its own usage line.
      contient(session("l", "s", "e x 1", "c", "i a b", "a 1"),
               "lire position", "sauver chemin", "extraire destination taille", "charger chemin", "initialiser chemin", "afficher début fin");
  }
}
