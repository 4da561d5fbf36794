/*
 * Collects validation steps as suppliers of error text, runs them in order against one entity set
 * on the shared validator, and returns only the non-null messages.
 */
package kd.fi.bcm.business.invest.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class InvValidateHelper<T> {

    private final List<Supplier<String>> validators = new ArrayList<>();
    private final InvShareholdingValidator<T> validator;

    public InvValidateHelper(InvShareholdingValidator<T> validator) {
        this.validator = validator;
    }

    /**
     * Returns this so calls can be chained.
     */
    public InvValidateHelper<T> add(Supplier<String> func) {
        validators.add(func);
        return this;
    }

    public List<String> doValidate(T data) {
        // The entity goes into the validator before any supplier runs; the suppliers take no
        // argument, so any data they read must come from there.
        this.validator.setEntity(data);
        return validators.stream().map(Supplier::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
