/*
 * Builds the action for a resource that can open several labelled intents, such as one per phone
 * number. buildMultiIntentAction picks the simplest form: nothing for an empty list, a plain
 * IntentAction for one entry, or a MultiIntentAction whose MultiIntent holds a read-only snapshot
 * of the list.
 */
package com.motorola.camera.detector.results.tidbit.actions;

import android.content.Intent;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An action with several intents for the same resource (e.g. one per phone number); the user
 * picks one by its label.
 */
public class MultiIntentAction extends TidbitAction<MultiIntentAction.MultiIntent> {

    /**
     * The labelled intents of a MultiIntentAction, in the order given.
     */
    public static class MultiIntent {
        private final List<Pair<String, Intent>> mIntents;

        MultiIntent(List<Pair<String, Intent>> intents) {
            // Copied before wrapping, so later changes to the caller's list don't reach the
            // action.
            mIntents = Collections.unmodifiableList(new ArrayList<>(intents));
        }

        public List<Pair<String, Intent>> getIntents() {
            return mIntents;
        }
    }

    private MultiIntentAction(Resource resource, List<Pair<String, Intent>> intents) {
        super(Type.MULTI_INTENT, resource, new MultiIntent(intents));
    }

    /**
     * Returns null for no intents, a plain IntentAction for one, else a MultiIntentAction.
     */
    public static TidbitAction buildMultiIntentAction(Resource resource,
            List<Pair<String, Intent>> intents) {
        if (intents == null || intents.isEmpty()) {
            return null;
        }
        if (intents.size() == 1) {
            // A single entry drops its label and becomes a plain IntentAction.
            return new IntentAction(resource, intents.get(0).second);
        }
        return new MultiIntentAction(resource, intents);
    }
}
