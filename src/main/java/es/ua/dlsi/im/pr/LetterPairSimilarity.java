package es.ua.dlsi.im.pr;

import java.util.ArrayList;

public class LetterPairSimilarity {

    /**
     * Subdivide una cadena en sus dgrafos o pares de carcteres contiguos.
     *
     * @param str cadena
     * @return un array de dgrafos
     */
    private static String[] letterPairs(String str) {
        int totalPairs = Math.max(0, str.length() - 1);
        String[] pairs = new String[totalPairs];

        for (int i = 0; i < totalPairs; i++) {
            pairs[i] = str.substring(i, i + 2);
        }

        return pairs;
    }

    /**
     * Subdivide una cadena que contiene varias palabras en sus dgrafos.
     *
     * @param str texto a procesar
     * @return un array de dgrafos
     */
    private static ArrayList wordLetterPairs(String str) {
        ArrayList allPairs = new ArrayList();

        String[] words = str.split("\\s+");

        for (int w = 0; w < words.length; w++) {
            String[] pairsInWord = letterPairs(words[w]);

            for (int p = 0; p < pairsInWord.length; p++) {
                allPairs.add(pairsInWord[p]);
            }
        }

        return allPairs;
    }

    /**
     * Por medio del algoritmo el PPG se obtiene la similitud entre dos
     * cadenas. Analiza la identidad de los digramas, o pares de letras
     * contiguas, en las dos cadenas. El % de digramas idnticos se traduce en un
     * % global de semejanza. Esta forma compensa los problemas producidos por
     * las palabras transpuestas: e.g. compara 'gumbo' con 'umgbo'.
     *
     * @param s1 texto a comparar.
     * @param s2 texto a comparar.
     * @return porcentaje de similitud entre las cadenas.
     */
    public static double compareStrings(String s1, String s2) {
        ArrayList pairs1 = wordLetterPairs(s1.toUpperCase());
        ArrayList pairs2 = wordLetterPairs(s2.toUpperCase());

        // Determinar aquellos digramas que estn presentes en ambas cadenas
        int intersection = 0;
        int union = pairs1.size() + pairs2.size();

        for (int i = 0; i < pairs1.size(); i++) {
            Object pair1 = pairs1.get(i);

            for (int j = 0; j < pairs2.size(); j++) {
                Object pair2 = pairs2.get(j);
                if (pair1.equals(pair2)) {
                    intersection++;
                    pairs2.remove(j);
                    break;
                }
            }
        }
        double similarity = union == 0 ? 0 : (2.0 * intersection) / union;
        return similarity;
    }
}
