package core.engine.effect.render;

/**
 * A parameter value of a render target that applies itself to the current GL program.
 */
public interface TargetParam {
    void apply();
}
