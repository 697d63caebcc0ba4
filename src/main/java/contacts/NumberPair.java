package contacts;

/**
 * One phone number of an iCloud contact with its label (for example "mobile").
 */
public class NumberPair {

    public String number;

    public String label;

    public NumberPair() {
    }

    public NumberPair(String number, String label) {
        this.number = number;
        this.label = label;
    }
}
