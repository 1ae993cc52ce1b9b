package flow.internal;

import app.core.Done;

import marker.SuspendMarker;

import suspend.ResumeHandle;

import java.util.Iterator;

public abstract class FlowCollector <T>{
     public abstract Object emit(T value, ResumeHandle continuation) ;
        /**
         * Any result of collect other than the suspend marker is replaced by Done.INSTANCE, so
         * callers see only those two values.
         */
        public final Object emitAll(ElementSequence flow, ResumeHandle continuation) {
            Object collect = collect(flow.iterator(), continuation);
            // hand the suspension marker back unchanged, otherwise report completion
            if (collect == SuspendMarker.value())
                return collect;

            return Done.INSTANCE;
        }
    public  abstract Object collect(Iterator<? extends T> iterator, ResumeHandle continuation) ;
}
