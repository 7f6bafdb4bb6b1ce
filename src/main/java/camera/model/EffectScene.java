package camera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The workspace that Dart sets: its models, in drawing order.
 */
public class EffectScene {
    public List<EffectNode> nodes = new ArrayList<>();

    public List<EffectNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<EffectNode> nodes) {
        this.nodes = nodes;
    }
}
