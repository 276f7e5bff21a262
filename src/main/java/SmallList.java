/**
 * The growable object list of the item screens: ObjectList under the name those screens use.
 */
public class SmallList extends ObjectList {

    /**
     * This only calls ObjectList's constructor; the list behaves as an ObjectList.
     */
    SmallList() {
        super();
    }
}
