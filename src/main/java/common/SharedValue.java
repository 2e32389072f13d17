package common;

/** The type of ChannelHelper.cachedInstance. */
public class SharedValue {
}
