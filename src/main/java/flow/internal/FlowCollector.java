package flow.internal;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class FlowCollector <T>{
     public abstract Object emit(T value, Continuation continuation) ;
        /**
         * Any result of collect other than the suspend marker is replaced by Unit.INSTANCE, so
         * callers see only those two values.
         */
        public final Object emitAll(Sequence flow, Continuation continuation) {
            Object collect = collect(flow.iterator(), continuation);
            // hand the suspension marker back unchanged, otherwise report completion
            if (collect == IntrinsicsKt.getCOROUTINE_SUSPENDED())
                return collect;

            return Unit.INSTANCE;
        }
    public  abstract Object collect(Iterator<? extends T> iterator, Continuation continuation) ;
}
