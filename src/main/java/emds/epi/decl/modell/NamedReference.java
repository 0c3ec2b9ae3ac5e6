package emds.epi.decl.modell;

/**
 * A reference to a model object by its name, holding the object it names.
 * @param <T> the class of the model object
 */
public class NamedReference<T> {
    private String name;
    private T target;

    /**
     * @param name the name of the model object
     * @param target the model object
     */
    public NamedReference(String name, T target) {
        this.name = name;
        this.target = target;
    }

    /**
     * @return the name of the model object
     */
    public String getName() {
        return name;
    }

    /**
     * @return the model object
     */
    public T getTarget() {
        return target;
    }
}
