// Stand-in for the AWS SDK's configuration object: the real SDK sends to outside servers (S3 and
// Cognito can't be had here); the project only hands this from AWSMobileClient to TransferUtility.
package com.amazonaws.mobile.config;

public class AWSConfiguration {
}
