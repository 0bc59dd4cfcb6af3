/*
 * Carries a findCluster result: the matching messages, excluding the one compared, and the cluster
 * probability.
 */
package com.eldaren.email.filter.analysis;

import com.eldaren.email.api.model.IMessage;

import java.util.List;

class AnalysisExecutor$ClusterResult {
    List<IMessage> messages;
    double probability;

}
